/*
 * Shows the front camera through the Camera2 API in this TextureView and records the same frames
 * with a MediaRecorder fed through its input surface. When the texture becomes available,
 * openCamera picks the video and preview sizes and requests the device. The device callbacks run
 * on a private HandlerThread and build a capture session that targets both the preview surface and
 * the recorder surface. A one-permit semaphore is held from the open request until a device
 * callback arrives, so closeCamera waits for an open in progress. Stopping a recording releases
 * the recorder, and startPreview makes and prepares a fresh one, so recording resumes only after a
 * new session is built.
 */
package jp.co.dalrizo.openrec.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.LogUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PlayingRecordCamera2View extends PlayingRecordCameraViewBase {
    private static final String TAG = PlayingRecordCamera2View.class.getName();
    /**
     * Both are chosen in openCamera and stay null until then, which startPreview and
     * updateTextureMatrix check.
     */
    private Size mPreviewSize, mVideoSize;
    private CaptureRequest.Builder mPreviewBuilder;
    private CameraCaptureSession mPreviewSession;
    private CameraDevice mCameraDevice;
    private MediaRecorder mRecorder;
    /**
     * Requested recording state: startRecordingVideo sets it even while no recorder exists, so
     * updatePreview can start recording once a capture session is ready.
     */
    private boolean mIsRecordingVideo;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    /**
     * Maps each Surface rotation constant to the orientation hint for the recorder, built in
     * openCamera from the sensor orientation.
     */
    private SparseIntArray mOrientations = null;
    /**
     * One permit, taken in openCamera and given back by whichever device callback arrives or on an
     * access failure; closeCamera takes it so it waits for an open in progress.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * Creates the view and adds it to parent as a square whose side comes from getPreviewSize; the
     * constructor is private, so views are made here.
     */
    public static PlayingRecordCamera2View setCameraPreview(FrameLayout parent, RecordingCameraListener listener) {
        Context context = parent.getContext();
        PlayingRecordCamera2View view = new PlayingRecordCamera2View(context, listener);
        int size = view.getPreviewSize(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        parent.addView(view, params);
        return view;
    }

    /**
     * Started at construction because the device callbacks are posted to this thread's handler;
     * openCamera runs later, from the surface callback.
     */
    private PlayingRecordCamera2View(Context context, RecordingCameraListener listener) {
        super(context, listener);
        setSurfaceTextureListener(mSurfaceTextureListener);
        startBackgroundThread();
    }

    @Override
    public synchronized void prepareRec(RecordPreparedListener listener) {
        // If a recorder already exists the listener is told at once; otherwise it is kept and told
        // from onOpened, or given onError if the device fails.
        if (mRecorder != null) {
            listener.onPrepared();
        } else {
            mPreparedListener = listener;
        }
    }

    @Override
    public synchronized void startRec(Context context)  {
        // With no recorder yet, the flag set by startRecordingVideo lets updatePreview start
        // recording after the next session is configured.
        startRecordingVideo();
    }

    @Override
    public boolean stopRec() {
        // The device is closed under the view lock, but the background thread is joined outside
        // it, because the device callbacks on that thread also synchronize on this view and would
        // stall the join if the lock were held.
        synchronized (this) {
            stopRecordingVideo();
            closeCamera();
        }
        this.stopBackgroundThread();
        return true;
    }

    @Override
    public void pauseRec() {
        // Stopping releases the recorder, so startPreview creates and prepares a new one and
        // rebuilds the session.
        stopRecordingVideo();
        startPreview();
    }

    @Override
    public boolean isEnableRecorder() {
        return mRecorder != null;
    }

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // The first available texture size becomes the minimum size openCamera asks of the
            // preview.
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            updateTextureMatrix();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // stopRec also ends the background thread; returning true lets the TextureView release
            // the SurfaceTexture itself.
            stopRec();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

    };

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets messages already queued run before the looper ends, and the join waits
        // for the thread to exit; if the join is interrupted the fields stay set.
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                LogUtils.LOGE(TAG, e);
            }
        }
    }

    private String getFrontFacingCameraId(CameraManager cManager) throws CameraAccessException {
        // Returns the first camera whose lens faces front, or null when none does.
        for (String cameraId : cManager.getCameraIdList()) {
            CameraCharacteristics characteristics = cManager.getCameraCharacteristics(cameraId);
            int cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (cOrientation == CameraCharacteristics.LENS_FACING_FRONT) return cameraId;
        }
        return null;
    }

    private synchronized void openCamera(int width, int height) {
        CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            // Waits up to 2.5 s for the open/close lock; the timeout RuntimeException escapes,
            // since only CameraAccessException and InterruptedException are caught.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            String cameraId = getFrontFacingCameraId(manager);
            // With no front camera the permit is returned and nothing else is set up, so mRecorder
            // stays null and isEnableRecorder reports false.
            if (cameraId == null) {
                mCameraOpenCloseLock.release();
                return;
            }
            // Each display rotation adds its degrees to the sensor orientation: with a sensor at
            // 270, ROTATION_90 maps to (270 + 90) % 360 = 0 and ROTATION_180 to 90.
            mOrientations = new SparseIntArray();
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            int orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            mOrientations.append(Surface.ROTATION_0, orientation % 360);
            mOrientations.append(Surface.ROTATION_90, (orientation + 90) % 360);
            mOrientations.append(Surface.ROTATION_180, (orientation + 180) % 360);
            mOrientations.append(Surface.ROTATION_270, (orientation + 270) % 360);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The video size comes from the recorder's supported sizes; the preview size is then
            // picked to share its aspect ratio and cover at least the texture size.
            mVideoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
            mPreviewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), width, height, mVideoSize);
            updateTextureMatrix();
            // The recorder exists from here, before the device is open, and is configured later in
            // startPreview.
            mRecorder = new MediaRecorder();
            // The callbacks arrive on the background thread, so closeCamera on the main thread
            // can wait for them.
            manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            // On an access failure the permit is returned here so a later closeCamera does not
            // block.
            mCameraOpenCloseLock.release();
            LogUtils.LOGE(TAG, e);
        } catch (InterruptedException e) {
            // An interrupted wait took no permit, so none is returned.
            LogUtils.LOGE(TAG, e);
        }
    }

    private synchronized void closeCamera() {
        // acquire blocks until any pending open has reached a device callback, so the device and
        // recorder are not torn down mid-open.
        try {
            mCameraOpenCloseLock.acquire();
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (null != mRecorder) {
                mRecorder.release();
                mRecorder = null;
            }
        } catch (InterruptedException e) {
            LogUtils.LOGE(TAG, e);
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    private synchronized void startPreview() {
        // Needs an open device, an available texture and a chosen preview size; if any is missing
        // no session is built.
        if (null == mCameraDevice || !isAvailable() || null == mPreviewSize) {
            return;
        }
        try {
            // the recorder is released when recording stops, so a new one is needed here
            if (mRecorder == null) {
                mRecorder = new MediaRecorder();
            }
            // The recorder is prepared before getSurface is read, because MediaRecorder only
            // provides its input surface after prepare.
            setUpMediaRecorder(getContext());
            SurfaceTexture texture = getSurfaceTexture();
            assert texture != null;
            // The texture buffer is sized to the preview size so the camera writes frames of that
            // size, which updateMatrix then scales to fill the view.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            // Both surfaces are listed for the session and added as targets, so each repeating
            // frame goes to the screen and to the encoder.
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            List<Surface> surfaces = new ArrayList<>();
            Surface previewSurface = new Surface(texture);
            surfaces.add(previewSurface);
            mPreviewBuilder.addTarget(previewSurface);
            Surface recorderSurface = mRecorder.getSurface();
            surfaces.add(recorderSurface);
            mPreviewBuilder.addTarget(recorderSurface);
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // The session is kept for updatePreview, which starts the repeating request on
                    // the background handler.
                    mPreviewSession = cameraCaptureSession;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {

                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            LogUtils.LOGE(TAG, e);
        } catch (IOException e) {
            LogUtils.LOGE(TAG, e);
        }
    }

    private synchronized void updatePreview() {
        if (null == mCameraDevice) {
            return;
        }
        try {
            // Auto control with continuous autofocus; the repeating request runs until the session
            // or device is closed.
            mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
            // Starts a recording that was requested before this session was ready.
            if (mIsRecordingVideo) startRecordingVideo();
        } catch (CameraAccessException e) {
            LogUtils.LOGE(TAG, e);
        }
    }

    private void setUpMediaRecorder(Context context) throws IOException {
        // MediaRecorder needs sources set before the output format, and the format before file,
        // encoders, size and rate; prepare comes last.
        int rotation = ActivityRotationUtil.getRotation(getContext());
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Audio at 22050 Hz and 65536 bps; video below at 512000 bps and 30 fps, sized by
        // chooseVideoSize.
        mRecorder.setAudioSamplingRate(22050);
        mRecorder.setAudioEncodingBitRate(65536);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(getFilePath(context));
        mRecorder.setVideoEncodingBitRate(512 * 1000);
        mRecorder.setVideoFrameRate(30);
        mRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The hint is the mOrientations entry for the current display rotation.
        int orientation = mOrientations.get(rotation);
        mRecorder.setOrientationHint(orientation);
        mRecorder.prepare();
    }

    private void startRecordingVideo() {
        // The flag is set before the null check so a start requested without a recorder still
        // happens later from updatePreview.
        mIsRecordingVideo = true;
        if (mRecorder == null) {
            return;
        }
        // The runnable starts the recorder that was current when posted, not whatever mRecorder
        // holds when it runs; startCaptureInternal runs just before it on mHandler.
        final MediaRecorder recorder = mRecorder;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PlayerRecorderBase.startCaptureInternal();
                try {
                    recorder.start();
                } catch(IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void stopRecordingVideo() {
        // stop can throw, for example when no frames were recorded; the finally still resets and
        // releases the recorder and clears the field, so each stop uses the recorder up.
        mIsRecordingVideo = false;
        if (mRecorder == null) {
            return;
        }

        try {
            mRecorder.stop();
        } catch(Exception e) {
            LogUtils.LOGE(TAG, e);
        }finally {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void updateMatrix(int width, int height) {
        // Scales the longer side of the preview up by its ratio about the view centre: a 640x480
        // preview gives sx = 1 and sy = 640 / 480, about 1.33.
        float previewWidth = getWidth();
        float previewHeight = getHeight();
        float sx;
        float sy;
        Matrix matrix = new Matrix();
        if ( height < width ) {
            sx = 1;
            sy = (float) width / height ;
        } else {
            sx = (float) height / width;
            sy = 1;
        }
        matrix.postScale(sx, sy, previewWidth / 2, previewHeight / 2 );
        // Rotation 1 gives (1 - 2) * 90 = -90 degrees, rotation 3 gives +90, rotation 2 gives 180,
        // and 0 adds none.
        int rotation = ActivityRotationUtil.getRotation(getContext());
        if(1 == rotation || 3 == rotation ) {
            matrix.postRotate((rotation - 2) * 90, previewWidth / 2, previewHeight / 2);
        } else if(2 == rotation) {
            matrix.postRotate(180, previewWidth / 2, previewHeight / 2);
        }
        setTransform(matrix);
    }

    public void updateTextureMatrix() {
        // Does nothing until openCamera has chosen a preview size.
        if (mPreviewSize != null) {
            updateMatrix(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        }
    }

    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // Released before taking the view's lock, which closeCamera holds while it waits.
            mCameraDevice = cameraDevice;
            mCameraOpenCloseLock.release();
            // startPreview builds the session; a waiting prepared listener is told once and
            // cleared.
            synchronized (PlayingRecordCamera2View.this) {
                startPreview();
                updateTextureMatrix();
                if (mPreparedListener != null) {
                    mPreparedListener.onPrepared();
                    mPreparedListener = null;
                }
            }

        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Returns the permit so a waiting closeCamera can proceed, then closes the device
            // under the view lock.
            mCameraOpenCloseLock.release();
            synchronized (PlayingRecordCamera2View.this) {
                cameraDevice.close();
                mCameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            // As in onDisconnected, but a listener waiting from prepareRec is also told onError
            // and cleared.
            mCameraOpenCloseLock.release();
            synchronized (PlayingRecordCamera2View.this) {
                cameraDevice.close();
                mCameraDevice = null;
                if (mPreparedListener != null) {
                    mPreparedListener.onError();
                    mPreparedListener = null;
                }
            }
        }

    };

    /* 最初のサイズと同じアスペクト比で幅320以上の最小サイズを選ぶ */
    public static Size chooseVideoSize(Size[] choices) {
        // Aspect is compared by cross-multiplication, with no division. With 1920x1080 first,
        // 640x360 matches since 640 * 1080 = 1920 * 360. Falls back to choices[0] when no size
        // matches, and an empty array throws.
        Size aspectSize = choices[0];
        Size resultSize = null;
        for (Size size : choices) {
            if (size.getWidth() * aspectSize.getHeight() == aspectSize.getWidth() * size.getHeight()
                    && size.getWidth() >= 320) {
                // Of the matching sizes the narrowest wins; a later size of equal width does not
                // replace an earlier one.
                if(resultSize == null || size.getWidth() < resultSize.getWidth()) {
                    resultSize = size;
                }
            }
        }
        return resultSize != null ? resultSize : aspectSize;
    }

    public static Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        // Keeps sizes whose height equals width * h / w in integer arithmetic and that are at
        // least width by height: with aspect 640x360, 1280x720 passes since 1280 * 360 / 640 =
        // 720.
        List<Size> bigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            if (option.getHeight() == option.getWidth() * h / w &&
                    option.getWidth() >= width && option.getHeight() >= height) {
                bigEnough.add(option);
            }
        }
        // Of those the smallest area wins; if none qualifies, the first choice is returned
        // whatever its ratio or size.
        return bigEnough.size() > 0 ? Collections.min(bigEnough, new CompareSizesByArea()) : choices[0];
    }

    private static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // Areas are computed in long so large sizes cannot overflow int before the
            // subtraction; signum reduces the difference to -1, 0 or 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }

    }
}
