/*
 * Wraps one android.hardware.Camera opened by index, either directly or through getFrontCamera,
 * which picks the first front-facing camera. The constructor reads the camera's info, opens it,
 * sets its display orientation from the current screen rotation and caches its parameters. The
 * size queries then read that cached parameter snapshot. Preview is started on a SurfaceTexture
 * and can be stopped. release frees the device and clears the reference, so no other instance
 * method may be used after it.
 */
package jp.co.dalrizo.openrec.hardware;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.IOException;
import java.util.List;

import jp.co.dalrizo.openrec.recorder.PlayingRecordCameraView;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;

public class Camera {
    private static final String TAG = Camera.class.getSimpleName();

    ////////////////////////////////////////////////////////////////////////////////
    // Exception
    ////////////////////////////////////////////////////////////////////////////////
    public static class CameraException extends Exception {
        CameraException() {
            super();
        }

        CameraException(String message) {
            super(message);
        }

        CameraException(String message, Throwable cause) {
            super(message, cause);
        }

        public CameraException(Throwable cause) {
            super(cause);
        }
    }

    private int mCameraIndex;
    private android.hardware.Camera.CameraInfo mCameraInfo;
    private android.hardware.Camera mCamera;
    /**
     * Read once in the constructor; both size queries use this snapshot rather than fetching fresh
     * parameters.
     */
    private android.hardware.Camera.Parameters mCameraParameters;
    /**
     * Degrees passed to setDisplayOrientation at construction, returned by getOrientation.
     */
    private int mOrientation;

    public Camera(int cameraIndex, Context context) throws CameraException {
        mCameraIndex = cameraIndex;
        mCameraInfo = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraIndex, mCameraInfo);

        try {
            // Opening can fail, for example when the camera is already in use; the failure is
            // wrapped so callers only have to handle CameraException.
            mCamera = android.hardware.Camera.open(mCameraIndex);
        } catch (Exception e) {
            throw new CameraException("cannot open camera. index =" + mCameraIndex, e);
        }
        // カメラの回転角セットを行う
        mOrientation = setCameraDisplayOrientation(mCamera, mCameraInfo, context);
        mCameraParameters = mCamera.getParameters();
    }

    /**
     * Adds the sensor mounting angle to the screen rotation and inverts the sum. Example: sensor
     * 270 and rotation 90 give (270+90)%360=0, then (360-0)%360=0. Sensor 270 and rotation 0 give
     * 270, then 90.
     */
    public static int setCameraDisplayOrientation(android.hardware.Camera camera, android.hardware.Camera.CameraInfo camInfo, Context context) {
        int rotation = ActivityRotationUtil.getRotation(context);
        int degrees = 0;
        // A rotation value outside the four constants leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result = (camInfo.orientation + degrees) % 360;
        result = (360 - result) % 360;
        camera.setDisplayOrientation(result);
        return result;
    }

    /**
     * Tries indices in order and opens the first front-facing one. It throws when there is none,
     * and passes on the constructor's exception if opening fails.
     */
    public static Camera getFrontCamera(Context context) throws CameraException {
        int camNum = android.hardware.Camera.getNumberOfCameras();
        for (int i = 0; i < camNum; i++) {
            android.hardware.Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return new Camera(i, context);
            }
        }

        throw new CameraException("front camera is not found.");
    }

    /**
     * True only when the device reports both the general camera feature and the front camera
     * feature.
     */
    public static boolean checkCameraHardware(Context context) {
        return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) &&
            (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
    }

    public android.hardware.Camera getCamera() {
        return mCamera;
    }

    public int getCameraIndex() {
        return mCameraIndex;
    }

    public android.hardware.Camera.CameraInfo getCameraInfo() {
        return mCameraInfo;
    }
    
    public int getOrientation(){
    	return mOrientation;
    }

    /**
     * An IOException from attaching the texture is rethrown unchecked, so callers see a
     * RuntimeException, not a checked error.
     */
    public void startPreview(SurfaceTexture surfaceTexture) {
        try {
            mCamera.setPreviewTexture(surfaceTexture);
            mCamera.startPreview();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    public void stopPreview() {
        mCamera.stopPreview();
    }

    public void unlock() {
        mCamera.unlock();
    }

    /**
     * The null check makes repeated calls harmless. Afterwards mCamera is null, so startPreview,
     * stopPreview or unlock would throw NullPointerException.
     */
    public void release() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Prefers the supported video sizes and falls back to preview sizes when the video list is
     * null; it throws only when both are null. The chosen list is handed to
     * PlayingRecordCameraView.getMinimumSize.
     */
    public android.hardware.Camera.Size getMinimumVideoRecSize() throws CameraException {
        List<android.hardware.Camera.Size> videoSizeList = mCameraParameters.getSupportedVideoSizes();
        if (videoSizeList == null) {
            videoSizeList =  mCameraParameters.getSupportedPreviewSizes();
            if(videoSizeList == null){
                // All supported Video Size is null : fatal
                throw new CameraException("SupportedVideoSizes is null.");
            }
        }
        return PlayingRecordCameraView.getMinimumSize(videoSizeList);
    }

    /**
     * Same as getMinimumVideoRecSize, but it reads preview sizes only and has no fallback.
     */
    public android.hardware.Camera.Size getMinimumVideoPreviewSize() throws CameraException {
        List<android.hardware.Camera.Size> videoSizeList = mCameraParameters.getSupportedPreviewSizes();

        if(videoSizeList == null){
            // All supported Video Size is null : fatal
            throw new CameraException("SupportedVideoSizes is null.");
        }

        return PlayingRecordCameraView.getMinimumSize(videoSizeList);
    }

}
