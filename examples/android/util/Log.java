// Stand-in for the Android platform's android.util.Log, so that the disk example runs on a plain JVM
// (the disk library logs through it). Not part of the app's build; it prints to standard error.
package android.util;

public final class Log
{
    /**
     * Each call prints one line to standard error in the form "I/tag: msg" and returns 0.
     */
    public static int i(String tag, String msg)
    {
        System.err.println("I/" + tag + ": " + msg);
        return 0;
    }

    public static int w(String tag, String msg)
    {
        System.err.println("W/" + tag + ": " + msg);
        return 0;
    }
}
