/*
 * Subclass of XCDVR1Service that declares native entry points into the camera libraries. They
 * cover opening, reading and closing the camera, numbered commands, frame conversion and JPEG
 * compression, firmware upload and GPS data. Every member is static, so callers use them without
 * an instance.
 */
package com.calrodor.android.xiot.devices;

import android.content.Context;

import androidx.annotation.Keep;

public class XUFSCameraService extends XCDVR1Service {

   static {
      // Loaded during class initialization, with jpeg-turbo loaded first. A missing library throws
      // UnsatisfiedLinkError and the class fails to initialize.
      System.loadLibrary("jpeg-turbo");
      System.loadLibrary("xufscamera");
   }



   public static native void closeCamera();
   @Keep
   public static native boolean nativeCompressToJpegFile(byte[] yuvFrame,
                                                         int w,
                                                         int h,
                                                         int jpegQuality,
                                                         int pix,
                                                         String jpegFilename);
   @Keep
   public static native int nativeConvertToNV21(byte[] src, int w, int h, byte[] dst);

   public static native int openCamera(String path, Context ctx);

   public static native int readCamera(int state);

   @Keep
   public static native int sendCommand(int command, int arg1, int arg2, byte[] data);

   @Keep
   public static native int sendCommand2(int command, int arg1, int arg2, byte[] data);
   @Keep
   public static native int getXUFSDevice(Context context, String path);
   @Keep
   public static native int sendFirmware(Context context, String path,  Object surface);

   @Keep
   public static native int sendGPSData2(int deviceType, int deviceAddress, int command, byte[] data);
}
