/*
 * Declares static native entry points whose code lives in two native libraries, which the static
 * initializer loads in order the first time the class is initialized, so every method can be
 * called without loading them elsewhere.
 */
package jp.co.dalrizo.openrec;

import android.graphics.Bitmap;

public class NativeInterface {
	public static native boolean Init(final int tw, final int th, final int msaa, final int ow, final int oh);
	public static native void Release();

    public static native void recxFaceCameraSettingShown();
    public static native void recxFaceCameraSettingHidden(int type);
    public static native void recxShown();
    public static native void recxHidden();
    public static native void recxRecordingStarted();
    public static native void recxRecordingStopped();
    public static native void BeginDispDraw();
    public static native void DrawScreen();
    public static native boolean DispToFBO();
    public static native boolean FboToDisp();
    public static native void UpdateCameraFrame(Bitmap bitmap, int left, int top);
    public static native void InitFaceCamera(int textureId);
    public static native void YuvToARgb(int[] rgba, byte[] yuv, int w, int h);

    public static native void videoWillUpload(String s, int n);
    public static native void videoUploadProgressed(String s, int n, float f);
    public static native void videoFinishedUploading(String s, int n, boolean b);

    static {
    	// A missing library throws UnsatisfiedLinkError here and leaves the class unusable.
    	System.loadLibrary("NativeFBO");
    	System.loadLibrary("OPENREC");
    }
}
