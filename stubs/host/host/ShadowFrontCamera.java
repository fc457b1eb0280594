// The device's camera (android.hardware.Camera) on the host: Robolectric's ShadowCamera, whose preview
// also runs. From startPreview on, a frame comes every 1/fps second of Robolectric's clock (the preview
// frame rate the app set) on the looper of the thread that started it, while a preview callback is set:
// a plain NV21 frame at the preview size the app set, in the last callback buffer the app added where it
// fits (setPreviewCallbackWithBuffer), else in a new array.
package host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowFrontCamera extends ShadowCamera {
	/** the frame's colour as NV21 values: red */
	public static final byte Y = 81, U = 90, V = (byte) 240;

	@RealObject
	private Camera camera;
	private Handler handler;
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			if (!isPreviewing() || isReleased()) {
				return;
			}
			deliver();
			handler.postDelayed(this, 1000 / Math.max(1, camera.getParameters().getPreviewFrameRate()));
		}
	};

	@Implementation
	protected void startPreview() {
		super.startPreview();
		if (handler == null) {
			handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
		}
		handler.removeCallbacks(frame);
		handler.postDelayed(frame, 1000 / Math.max(1, camera.getParameters().getPreviewFrameRate()));
	}

	private void deliver() {
		Camera.Size size = camera.getParameters().getPreviewSize();
		int pixels = size.width * size.height;
		int length = pixels * 3 / 2;
		List<byte[]> buffers = getAddedCallbackBuffers();
		// With no fitting buffer a new array is given; a device drops the frame in that case.
		byte[] data = buffers.isEmpty() || buffers.get(buffers.size() - 1).length < length
				? new byte[length] : buffers.get(buffers.size() - 1);
		Arrays.fill(data, 0, pixels, Y);
		for (int i = pixels; i + 1 < length; i += 2) {
			data[i] = V;
			data[i + 1] = U;
		}
		invokePreviewCallback(data);
	}
}
