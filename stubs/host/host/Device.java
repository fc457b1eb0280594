// The device's hardware that Robolectric starts without: a front camera, for the old Camera API
// (ShadowCamera's camera info) and for camera2 (ShadowCameraManager's camera, with the sizes the old API's
// preview offers), and an accelerometer (the launcher's tilt step reads through it). The launcher and the tests call install() before the app runs; Robolectric clears
// both at the end of each test.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class Device {
	/** the front camera's sensor orientation, as most phones mount it */
	static final int FRONT_ORIENTATION = 270;

	private Device() {
	}

	public static void install() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = FRONT_ORIENTATION;
		ShadowCamera.addCameraInfo(0, front);

		CameraCharacteristics camera2 = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics c = shadowOf(camera2);
		c.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
		c.set(CameraCharacteristics.SENSOR_ORIENTATION, FRONT_ORIENTATION);
		// Only PRIVATE output sizes are listed. A camera2 device also offers JPEG and YUV_420_888
		// outputs.
		c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
				.addOutputSize(ImageFormat.PRIVATE, new Size(320, 240))
				.addOutputSize(ImageFormat.PRIVATE, new Size(640, 480)).build());
		CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		shadowOf(manager).addCamera("0", camera2);

		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}
}
