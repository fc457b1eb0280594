/*
 * Shows the front camera through the android.hardware.Camera API in this TextureView and records
 * it with a MediaRecorder that is given the camera. The constructor opens the camera, and when the
 * texture becomes available updateCamera sets the display orientation, picks the smallest preview
 * and video sizes, starts the preview and then runs any start or prepare request that arrived
 * earlier. mCameraPreviewSize doubles as the readiness flag: while it is null, prepareRec and
 * startRec only store the request. updateRecorder builds and prepares a recorder on first use,
 * startRecInternal posts its start to mHandler, and releaseRec frees both recorder and camera,
 * after which updateCamera reopens the camera.
 */
package jp.co.dalrizo.openrec.recorder;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

import jp.co.dalrizo.openrec.hardware.Camera.CameraException;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.LogUtils;

public class PlayingRecordCameraView extends PlayingRecordCameraViewBase {
    private static final String TAG = PlayingRecordCameraView.class.getSimpleName();

    /**
     * Null until a front camera is opened and again after releaseRec; updateCamera reopens it when
     * null.
     */
    private Camera mCamera = null;
    private CameraInfo mCameraInfo = null;
    private Camera.Size mCameraPreviewSize = null;
    private Camera.Size mCameraVideoRecSize = null;
    private MediaRecorder mRecorder = null;
    /**
     * Degrees passed to setDisplayOrientation, reused in updateRecorder for the orientation hint.
     */
    private int mCameraOrientation = 0;
    /**
     * Set when startRec arrives before the preview size is known; updateCamera replays the start
     * and clears it.
     */
    private boolean mPendingStart = false;

    public static PlayingRecordCameraView setCameraPreview(FrameLayout parent, RecordingCameraListener listener) {
        Context context = parent.getContext();
        PlayingRecordCameraView view = new PlayingRecordCameraView(context, listener);
        int size = view.getPreviewSize(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        parent.addView(view, params);
        return view;
    }

    private PlayingRecordCameraView(Context context, RecordingCameraListener listener) {
        super(context, listener);
        setSurfaceTextureListener(mSurfaceTextureListener);
        initializeCamera();
    }

    @Override
    public synchronized void prepareRec(RecordPreparedListener listener) {
        // A null preview size means updateCamera has not run yet, so the listener waits for it;
        // otherwise it is told at once without building a recorder.
        if(mCameraPreviewSize == null) {
            mPreparedListener = listener;
        } else {
            listener.onPrepared();
        }
    }

    @Override
    public synchronized void startRec(Context context) throws Exception {
        if(mCameraPreviewSize == null) {
            mPendingStart = true;
        } else {
            startRecInternal(context);
        }
    }

    @Override
    public boolean stopRec() {
        // Returns true only when a recorder existed and stop succeeded; the recorder and camera
        // are released either way, so the camera must be reopened before further use.
        boolean result = false;
        if(mRecorder != null) {
            try {
                mRecorder.stop();
                result = true;
            } catch(Exception e) {
                LogUtils.LOGE(TAG, e);
            }
        }
        releaseRec();
        return result;
    }

    @Override
    public void pauseRec() {
        // Frees only the recorder while the camera stays open; the next startRec builds a new
        // recorder through updateRecorder.
        if(mRecorder != null) {
            try{
                mRecorder.stop();
            } catch(Exception e) {
                LogUtils.LOGE(TAG, e);
            } finally {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    @Override
    public boolean isEnableRecorder() {
        return mRecorder != null;
    }

    public synchronized void updateTextureMatrix() {
        if(mCameraPreviewSize != null) {
            updateMatrix(mCameraPreviewSize.width, mCameraPreviewSize.height);
        }
    }

    private void releaseRec() {
        // The recorder goes first because it was given the camera through setCamera; the camera is
        // released afterwards.
        if(mRecorder != null) {
            try {
                mRecorder.reset();
                mRecorder.release();
            } catch(Exception e) {
                LogUtils.LOGE(TAG, e);
            } finally {
                mRecorder = null;
            }
        }

        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

    }

    private synchronized void updateCamera() {
        // releaseRec may have freed the camera, so it is reopened here; with no front camera the
        // method stops.
        if (mCamera == null) {
            initializeCamera();
        }
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        mCameraOrientation = setCameraDisplayOrientation(getContext());

        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        Camera.Size setSize = getMinimumSize(previewSizes);
        // Setting this marks the view ready for prepareRec and startRec.
        mCameraPreviewSize = setSize;

        List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
        // A null video size list means the device records at its preview sizes, so the preview
        // size is reused.
        if (videoSizes != null) {
            mCameraVideoRecSize = getMinimumSize(videoSizes);
        } else {
            mCameraVideoRecSize = setSize;
        }

        updateMatrix(setSize.width, setSize.height);
        try {
            mCamera.setPreviewTexture(getSurfaceTexture());
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        mCamera.startPreview();
        // startRec is called again now that the preview size is set, so it goes straight to
        // startRecInternal; its failures are dropped.
        if(mPendingStart) {
            try {
                startRec(getContext());
            } catch(Exception e) {
            }
            mPendingStart = false;
        }

        if (mPreparedListener != null) {
            // The listener is cleared before updateRecorder so it is told only once; onPrepared
            // runs even if building the recorder failed.
            RecordPreparedListener preListener = mPreparedListener;
            mPreparedListener = null;

            try {
                updateRecorder(getContext());
            } catch(Exception e) {
            }

            preListener.onPrepared();
        }
    }

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            updateCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            updateTextureMatrix();
        }

        /** SurfaceTextureが破棄された場合に呼ばれる */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Releases the recorder and camera; returning true lets the TextureView release the
            // SurfaceTexture.
            releaseRec();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private void initializeCamera() {
        // Opens the first front-facing camera; with none, mCamera and mCameraInfo stay null.
        int numberOfCameras = Camera.getNumberOfCameras();
        CameraInfo cameraInfo = new CameraInfo();
        for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
            Camera.getCameraInfo(cameraId, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                mCamera = Camera.open(cameraId);
                mCameraInfo = cameraInfo;
                break;
            }
        }
    }

    private int setCameraDisplayOrientation(Context context) {
        int degrees = 0;
        switch (ActivityRotationUtil.getRotation(context)) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // The front camera result is mirrored: a sensor at 270 with rotation 0 gives (270 + 0) %
        // 360 = 270, then (360 - 270) % 360 = 90 for setDisplayOrientation.
        int result = (mCameraInfo.orientation + degrees) % 360;
        result = (360 - result) % 360;
        mCamera.setDisplayOrientation(result);
        return result;
    }

    private void updateRecorder(Context context) throws Exception {
        try {
            // Builds a recorder only when none exists, so a second call keeps the prepared one.
            if (mRecorder == null) {
                mRecorder = new MediaRecorder();
                // The camera is unlocked before setCamera so the recorder can use it; sources,
                // format, encoders and settings follow the order MediaRecorder requires, with
                // prepare last.
                mCamera.unlock();
                mRecorder.setCamera(mCamera);
                mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setAudioSamplingRate(22050);
                mRecorder.setAudioEncodingBitRate(65536);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.setOutputFile(getFilePath(context));

                mRecorder.setVideoFrameRate(30);
                // 500 * 1024 = 512000 bps video at 30 fps; audio at 22050 Hz and 65536 bps.
                mRecorder.setVideoEncodingBitRate(500 * 1024);
                mRecorder.setVideoSize(mCameraVideoRecSize.width, mCameraVideoRecSize.height);
                // Reverses the display rotation: a display orientation of 90 gives a hint of 270.
                int orientation = (360 - mCameraOrientation) % 360;
                mRecorder.setOrientationHint(orientation);

                try {
                    mRecorder.prepare();
                } catch (IllegalStateException e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                    throw new CameraException(e);
                } catch (IOException e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                    throw new CameraException(e);
                }
            }
        }  catch (Throwable t) {
            // Any failure frees the recorder and the camera before rethrowing, so a failed prepare
            // also leaves the camera closed.
            releaseRec();
            throw new RuntimeException(t);
        }
    }

    private void startRecInternal(Context context) throws Exception{
        updateRecorder(context);
        // The recorder is prepared synchronously. Only start is posted, right after
        // startCaptureInternal. A stopRec or pauseRec before then changes the recorder, and this
        // start is then skipped.
        final MediaRecorder recorder = mRecorder;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRecorder != recorder) {
                    return;
                }
                PlayerRecorderBase.startCaptureInternal();
                mRecorder.start();
            }
        });
    }

    private void updateMatrix(int width, int height) {
        // プレビューがView全体を埋めるように縦横比に合わせて拡大する
        int previewWidth = getWidth();
        int previewHeight = getHeight();
        // Landscape and portrait swap the stretched axis: a 640x480 preview gives sx = 1.33, sy =
        // 1 in landscape and sx = 1, sy = 1.33 in portrait; no rotation is added because
        // setDisplayOrientation already rotates the preview.
        boolean isLandscape = ActivityRotationUtil.isLandscape(getContext());

        Matrix matrix = new Matrix();
        float sx;
        float sy;
        if(isLandscape) {
            if(height < width) {
                sx = (float) width / height;
                sy = 1;
            } else {
                sx = 1;
                sy = (float) height / width;
            }
        } else {
            if(height < width) {
                sx = 1;
                sy = (float) width / height;
            } else {
                sx = (float) height / width  ;
                sy = 1;
            }
        }
        // setScale replaces any earlier transform rather than adding to it.
        matrix.setScale(sx, sy, previewWidth / 2, previewHeight / 2);
        setTransform(matrix);
    }

    public static Camera.Size getMinimumSize(List<Camera.Size> sizes) {

        // Same rule as chooseVideoSize: the narrowest size at least 320 wide that shares the first
        // size's aspect ratio, else the first size; an empty list throws from get(0).
        Camera.Size aspectSize = sizes.get(0);
        Camera.Size resultSize = null;
        for (Camera.Size size : sizes) {
            if (size.width * aspectSize.height == aspectSize.width * size.height
                    && size.width >= 320) {
                if(resultSize == null || size.width < resultSize.width) {
                    resultSize = size;
                }
            }
        }
        return resultSize != null ? resultSize : aspectSize;
    }
}
