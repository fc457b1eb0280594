// Engine and renderer stand-in for jp.co.dalrizo.openrec.NativeInterface (libNativeFBO and libOPENREC,
// not in this repository). The game callbacks (recx*, video*) are recorded and printed through Engine;
// the FBO calls are a plain renderer that counts the frames it passes on; YuvToARgb converts NV21 for real.
package host;

import android.graphics.Bitmap;

import jp.co.dalrizo.openrec.NativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(NativeInterface.class)
public class ShadowNativeInterface {
	/** FBO size and recording output size given to Init */
	public static int fboWidth, fboHeight, outWidth, outHeight;
	/** frames the game drew into the FBO, and FBO frames drawn into the encoder's surface */
	public static int gameFrames, encodedFrames;
	/** the face camera: InitFaceCamera's value, frames uploaded, the last one and where it goes */
	public static int faceCameraParam = -1, cameraFrames, cameraLeft, cameraTop;
	public static Bitmap cameraFrame;
	private static boolean drawing, frameReady;

	@Resetter
	public static synchronized void reset() {
		fboWidth = fboHeight = outWidth = outHeight = 0;
		gameFrames = encodedFrames = cameraFrames = cameraLeft = cameraTop = 0;
		faceCameraParam = -1;
		cameraFrame = null;
		drawing = frameReady = false;
	}

	@Implementation
	protected static synchronized boolean Init(int tw, int th, int msaa, int ow, int oh) {
		fboWidth = tw;
		fboHeight = th;
		outWidth = ow;
		outHeight = oh;
		return tw > 0 && th > 0;
	}

	@Implementation
	protected static synchronized void Release() {
		fboWidth = fboHeight = 0;
		frameReady = false;
	}

	@Implementation
	protected static synchronized void BeginDispDraw() {
		drawing = fboWidth > 0;
	}

	@Implementation
	protected static synchronized void DrawScreen() {
		if (drawing) {
			drawing = false;
			frameReady = true;
			gameFrames++;
		}
	}

	@Implementation
	protected static synchronized boolean DispToFBO() {
		if (fboWidth > 0) {
			frameReady = true;
			gameFrames++;
		}
		return fboWidth > 0;
	}

	@Implementation
	protected static synchronized boolean FboToDisp() {
		if (frameReady) {
			encodedFrames++;
		}
		return frameReady;
	}

	@Implementation
	protected static synchronized void InitFaceCamera(int param) {
		faceCameraParam = param;
	}

	@Implementation
	protected static synchronized void UpdateCameraFrame(Bitmap bitmap, int left, int top) {
		if (cameraFrames == 0 || left != cameraLeft || top != cameraTop) {
			System.out.println("renderer: face camera frame " + bitmap.getWidth() + "x" + bitmap.getHeight() + " at " + left + "," + top);
		}
		// the caller recycles its bitmap
		cameraFrame = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		cameraLeft = left;
		cameraTop = top;
		cameraFrames++;
	}

	/** NV21 (a Y plane, then interleaved V/U at half resolution) to ARGB_8888 */
	@Implementation
	protected static void YuvToARgb(int[] argb, byte[] yuv, int w, int h) {
		for (int j = 0; j < h; j++) {
			int uv = w * h + (j >> 1) * w;
			int u = 0, v = 0;
			for (int i = 0; i < w; i++) {
				int y = Math.max(0, (0xff & yuv[j * w + i]) - 16);
				if ((i & 1) == 0) {
					v = (0xff & yuv[uv++]) - 128;
					u = (0xff & yuv[uv++]) - 128;
				}
				int r = clamp(1192 * y + 1634 * v);
				int g = clamp(1192 * y - 833 * v - 400 * u);
				int b = clamp(1192 * y + 2066 * u);
				argb[j * w + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}

	private static int clamp(int c) {
		return Math.max(0, Math.min(262143, c));
	}

	@Implementation
	protected static void recxFaceCameraSettingShown() {
		Engine.record("recxFaceCameraSettingShown");
	}

	@Implementation
	protected static void recxFaceCameraSettingHidden(int type) {
		Engine.record("recxFaceCameraSettingHidden " + type);
	}

	@Implementation
	protected static void recxShown() {
		Engine.record("recxShown");
	}

	@Implementation
	protected static void recxHidden() {
		Engine.record("recxHidden");
	}

	@Implementation
	protected static void recxRecordingStarted() {
		Engine.record("recxRecordingStarted");
	}

	@Implementation
	protected static void recxRecordingStopped() {
		Engine.record("recxRecordingStopped");
	}

	@Implementation
	protected static void videoWillUpload(String path, int type) {
		Engine.record("videoWillUpload " + path + " " + type);
	}

	@Implementation
	protected static void videoUploadProgressed(String path, int type, float progress) {
		Engine.record("videoUploadProgressed " + path + " " + type + " " + progress);
	}

	@Implementation
	protected static void videoFinishedUploading(String path, int type, boolean succeeded) {
		Engine.record("videoFinishedUploading " + path + " " + type + " " + succeeded);
	}
}
