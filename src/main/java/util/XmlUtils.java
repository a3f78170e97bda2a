/*
 * Small helpers for logging errors, skipping an XML element in a pull parser, and finding and
 * calling static methods by reflection. The reflection helpers log failures and return null
 * instead of throwing checked exceptions.
 */
package util;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlUtils {
    public static int logError(String tag, String message, Throwable t) {
        Log.e(tag, message);
        // String.valueOf turns a null message into "null" rather than throwing; the return value
        // is that of the second Log.e call.
        return Log.e(tag, String.valueOf(t.getMessage()));
    }

    public static void skipSubTree(XmlPullParser parser)
    throws XmlPullParserException, IOException {
        // The parser must be on a START_TAG; the loop ends at the END_TAG whose depth matches it.
        // From <a> at depth 1, </b> at depth 2 keeps going and </a> at depth 1 stops.
        int outerDepth = parser.getDepth();

        int type;
        do {
            type = parser.next();
            // Stops at the end of input instead of looping when the element is never closed.
            if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }
        } while (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth);
    }

    public static Method findMethod(Class clazz, String methodName, Class... parameterTypes) {
        Method ret = null;
        try {
            // getDeclaredMethod finds only methods declared by clazz itself, not inherited ones;
            // on failure the warning is logged and null returned.
            ret = clazz.getDeclaredMethod(methodName, parameterTypes);
        }
        catch (Exception ex) {
            Log.w("e", String.format("Unable to find method %s.%s",
                    clazz.getSimpleName(), methodName));
        }

        return ret;
    }

    public static Object invokeMethod(Method method, Object... params) {
        Object retval = null;
        if (method != null) {
            try {
                // The receiver is null, so only static methods work; an instance method fails
                // inside invoke and ends in the catch below, which logs and returns null.
                retval = method.invoke(null, params);
            }
            catch (InvocationTargetException ex) {
                // Rethrows what the called method threw: unchecked exceptions and errors as they
                // are, checked ones wrapped in RuntimeException.
                Throwable t = ex.getTargetException();
                if (t instanceof RuntimeException) {
                    throw ((RuntimeException)t);
                }
                else if (t instanceof Error) {
                    throw ((Error)t);
                }
                else {
                    throw new RuntimeException(t);
                }
            }
            catch (Exception ex) {
                Log.w("e", String.format("Unable to invoke method %s.%s",
                        method.getDeclaringClass().getSimpleName(), method.getName()), ex);
            }
        }

        // Null when method is null, the call failed before running, or the method returns void.
        return retval;
    }

}
