/*
 * Collects unrelated static Android helpers: converting an I420 video frame to an NV21 byte array,
 * turning an implicit service intent into an explicit one for this app's package, reading a
 * manifest channel value, checking a file's MD5 against a fixed digest, asking whether a storage
 * volume is mounted, and reading the current locale. The frame conversion relies on the strided
 * copyBuffer overload to drop row padding from each plane. The helpers share no state and can be
 * called in any order. The intent, channel, MD5 and storage helpers turn failures into null, a
 * default string or false instead of throwing.
 */
package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import com.calrodor.android.media.VideoRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import util.XmlUtils;

public final class AppUtils {

    /**
     * Writes width*height luma bytes, then interleaved chroma with V first and U second, reading
     * each plane row by row so stride padding is skipped. Example: width 4 and height 2 put luma
     * in bytes 0-7, then V0, U0, V1, U1 in bytes 8-11.
     */
    public static byte[] i420ToNv21(VideoRenderer.I420Frame i420Frame)
    {
        final int stride0 = i420Frame.yuvStrides[0];
        final int stride1 = i420Frame.yuvStrides[1];
        final int stride2 = i420Frame.yuvStrides[2];
        // Each chroma plane has one row per two luma rows, so its padded size is stride times half
        // the height.
        final int chroma0_size = stride1 * i420Frame.height / 2;
        final int chroma1_size = stride2 * i420Frame.height / 2;
        // NOTE: This involves few copies in one go. It could be done directly to DMA memory, for
        // example.
        final int outFrameSize = stride0 * i420Frame.height + chroma0_size + chroma1_size;
        final byte[] outFrame = new byte[outFrameSize];
        int readIndex = 0;
        int writeIndex = 0;
        // Copy luminance.
        ByteBuffer dst = ByteBuffer.wrap(outFrame, writeIndex, i420Frame.width * i420Frame.height);
        copyBuffer(i420Frame.yuvPlanes[0], dst, stride0, i420Frame.width);

        // For data from I420 we must ignore padding at the end of each line
        final int width = i420Frame.width / 2;
        final int tmpSize = width * i420Frame.height / 2;
        final byte[] tmp = new byte[tmpSize];
        ByteBuffer tmpBuffer = ByteBuffer.wrap(tmp, 0, tmpSize);

        Log.d("Utils","src.yuvPlanes[2] " + i420Frame.yuvPlanes[2].remaining() + " tmp " + tmpBuffer.remaining());
        // V (plane 2) is copied first because it fills the even chroma bytes.
        copyBuffer(i420Frame.yuvPlanes[2],tmpBuffer, stride2, width);
        for (int c = 0; c < (i420Frame.height / 2); c++) {
            for (int b = 0; b < i420Frame.width / 2; b++) {
                // After the luma, chroma row c starts at width*height + c*width, since width/2
                // pairs take width bytes; pair b sits at offset 2b, and the source byte is entry b
                // of tmp row c.
                outFrame[(readIndex + i420Frame.height * i420Frame.width + c * i420Frame.width) + 2*b] = tmp[c * i420Frame.width / 2 + b];
            }
        }
        // copyBuffer rewound tmpBuffer, so the U plane overwrites tmp from the start; the +1 below
        // sends U to the odd bytes.
        copyBuffer(i420Frame.yuvPlanes[1],tmpBuffer, stride1, width);
        for (int c = 0; c < (i420Frame.height / 2); c++) {
            for (int b = 0; b < i420Frame.width / 2; b++) {
                outFrame[(1+readIndex + i420Frame.height * i420Frame.width + c * i420Frame.width) + 2*b] = tmp[c * i420Frame.width / 2 + b];
            }
        }

        return outFrame;
    }

    /**
     * Copies src from index 0 up to its capacity, whatever its earlier position and limit were;
     * dst needs that much room past its position or put throws BufferOverflowException. Afterwards
     * dst is rewound to cover its whole capacity and src's position is left at its capacity.
     */
    public static void copyBuffer(ByteBuffer src, ByteBuffer dst)
    {
        src.position(0).limit(src.capacity());
        dst.put(src);
        dst.position(0).limit(dst.capacity());
    }

    /**
     * Takes width bytes from each source row, with rows starting stride bytes apart, and keeps
     * going until dst is full, so dst's remaining space sets the row count. Example: stride 640
     * and width 600 make row 2 read bytes 1280 to 1879.
     */
    public static void copyBuffer(ByteBuffer src, ByteBuffer dst, int stride, int width)
    {
        for (int row = 0; dst.hasRemaining(); row++) {
            // A duplicate shares src's content but has its own position and limit, so src itself
            // is left unchanged.
            ByteBuffer line = src.duplicate();
            // The limit is set before the position because a position past the current limit
            // throws IllegalArgumentException; a row ending beyond src's capacity also throws.
            line.limit(row * stride + width).position(row * stride);
            // If dst has fewer than width bytes left, put throws BufferOverflowException, so dst's
            // length should be a whole number of rows.
            dst.put(line);
        }
        // For a view wrapped over part of an array, this rewind exposes the whole array.
        dst.position(0).limit(dst.capacity());
    }

    /**
     * Resolve implicit intent to real service component.
     */
    public static Intent resolveServiceIntent(Context context, Intent implicitIntent) {
        // This changes the caller's own intent, limiting the query to this app's package.
        implicitIntent.setPackage(context.getPackageName());
        final List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        // Zero matches and several matches both return null.
        if (resolveInfo == null || resolveInfo.size() != 1) {
            Log.e("Utils","resolveInfo == null");
            return null;
        }

        final ServiceInfo serviceInfo = resolveInfo.get(0).serviceInfo;
        final String packageName = serviceInfo.packageName;
        final String className = serviceInfo.name;
        final ComponentName component = new ComponentName(packageName, className);

        // Copying the implicit intent keeps its action, data and extras on the explicit one.
        final Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    public static String getChannelName(Context context) {
        String channel = null;

        // Any exception, such as the package not being found or metaData being null when the
        // manifest has no meta-data, falls back to "Unknown".
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // toString also turns non-string meta-data values, such as numbers, into text.
            Object value = ai.metaData.get("xChannel");
            if (value != null) channel = value.toString();
        }
        catch (Exception ignore) {

        }

        return channel != null ? channel : "Unknown";
    }

    public static boolean verifyMd5(File updateFile) {
        final File md5File = updateFile;
        final String expectedDigest = "079c239a835b815ea8728874f0d8114d";
        if (TextUtils.isEmpty(expectedDigest)) {
            Log.e("Utils","MD5 string empty or updateFile null");
        } else {
            String calculatedDigest = null;
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                XmlUtils.logError("Utils", "Exception while getting digest", e);
                Log.e("Utils","calculatedDigest null");
                return false;
            }

            InputStream is;
            try {
                is = new FileInputStream(md5File);
            } catch (FileNotFoundException e) {
                XmlUtils.logError("Utils", "Exception while getting FileInputStream", e);
                Log.e("Utils","calculatedDigest null");
                return false;
            }

            // Reads in 8 KB chunks, so the whole file is never held in memory.
            byte[] buffer = new byte[8192];
            int read;
            try {
                while ((read = is.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
                byte[] md5sum = digest.digest();
                // Signum 1 makes the digest bytes read as a positive number.
                BigInteger bigInt = new BigInteger(1, md5sum);
                // Base-16 output drops leading zeros; a digest starting with byte 0x0a gives 31
                // characters, which the next step pads back to 32.
                String output = bigInt.toString(16);
                // Fill to 32 chars
                output = String.format("%32s", output).replace(' ', '0');
                calculatedDigest = output;
            } catch (IOException e) {
                Log.e("Utils","Unable to process file for MD5");
            } finally {
                // Runs after both a successful read and a failed read; a failure to close is only
                // logged.
                try {
                    is.close();
                } catch (IOException e) {
                    XmlUtils.logError("Utils", "Exception on closing MD5 input stream", e);
                }
            }

            // Null here means reading the file failed.
            if (calculatedDigest == null) {
                Log.e("Utils","calculatedDigest null");
                return false;
            }

            // The comparison ignores case because base-16 output is lowercase.
            return calculatedDigest.equalsIgnoreCase(expectedDigest);
        }
        return false;
    }

    /**
     * Calls a getVolumeState method that takes the given string, by reflection, and returns true
     * only for the exact MEDIA_MOUNTED state. A null argument, a missing method, a failed call or
     * a null state all give false.
     */
    public static boolean isStorageMounted(Context context, String mountedType) {
        if (mountedType == null) return false;

        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        try {
            // getMethod finds only public methods, including inherited ones.
            Method getVolumeState = storageManager.getClass().getMethod("getVolumeState", String.class);
            String state = (String) getVolumeState.invoke(storageManager, mountedType);
            return state != null && state.equals(Environment.MEDIA_MOUNTED);
        }
        catch (Exception e) {
            return false;
        }
    }

    public static Locale getLocale(Context context) {
        // From API 24 the first entry of the locale list, the user's top choice, is used; older
        // versions have only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = context.getResources().getConfiguration().getLocales();
            return locales.get(0);
        }
        return context.getResources().getConfiguration().locale;
    }
}
