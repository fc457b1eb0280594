/*
 * Runs front-camera video recording with microphone audio to an MP4 file while showing a small
 * square live preview. onCreateView opens the front camera and adds a CameraPreview. If the camera
 * cannot be opened, it shows an alert, signals the init callback and returns no view. onResume
 * reopens a camera released by onPause, installs a process-wide uncaught-exception handler that
 * releases the camera, and starts any pending recording once the preview surface is ready; onPause
 * undoes the handler and releases the camera. startRecInternal configures the inherited mRecorder
 * and, if that fails, tries once more through startRecInternalRetry before throwing a
 * CameraException.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.hardware.Camera;
import jp.co.dalrizo.openrec.ui.widget.CameraPreview;

/**
 * 録画制御を行うクラス
 *
 */

public class MovieRecFragment extends RecFragment {

    private final static String TAG = MovieRecFragment.class.getSimpleName();

    private CameraPreview mPreview = null;

    private Camera mCamera;
    /**
     * Set when startRecInternal is called while no camera is held; the surface-prepared listener
     * registered in onResume clears the flag and starts recording to mPendingFilePath.
     */
    private boolean mPendingStart = false;
    private String mPendingFilePath;
    /**
     * Receives initEnd on both the success and failure paths of onCreateView, so the caller learns
     * initialization finished either way.
     */
    private RecFragmentBase.InitCallback mInitCallback = null;
    /**
     * mUncaughtHandler is the handler this fragment installed, and mPrevUncaughtHandler is the
     * default handler it replaced; onPause uses both to restore the earlier handler.
     */
    private Thread.UncaughtExceptionHandler mUncaughtHandler = null;
    private Thread.UncaughtExceptionHandler mPrevUncaughtHandler = null;

    /**
     * Action type passed to the alert dialog shown when recording cannot start.
     */
    public final static int ALERT_DIALOG_TYPE_CANT_SAVED_INVALID_FILE_MOVIEREC = 24;

    @Override
    public void setInitCallback(RecFragmentBase.InitCallback cb) {
        mInitCallback = cb;
    }

    /**
     * Stores the preview gravity and output path as arguments, so they survive fragment
     * re-creation; onCreateView reads only the gravity.
     */
    public static MovieRecFragment newInstance(int gravity, String filePath) {
        MovieRecFragment fragment = new MovieRecFragment();
        Bundle arg = new Bundle();
        arg.putInt("gravity", gravity);
        arg.putString("output_path", filePath);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Shows a single-button alert with the given message under the "alert_dialog" tag, replacing
     * any alert already shown under that tag so two do not stack.
     */
    private void invalidRecordingNotify(String msg){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        AlertDialogFragment newFragment = AlertDialogFragment.newInstance(
                msg,
                ALERT_DIALOG_TYPE_CANT_SAVED_INVALID_FILE_MOVIEREC,
                R.layout.fragment_alert_dialog_singlebutton,
                true,true);
        newFragment.show(ft, "alert_dialog");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Default placement when no arguments were set or the gravity key is absent.
        int gravity = Gravity.TOP | Gravity.LEFT;

        final Bundle bundle = getArguments();
        if (bundle != null)
            gravity = bundle.getInt("gravity", Gravity.TOP | Gravity.LEFT);

        final View rootView = inflater.inflate(R.layout.fragment_rec, container, false);
        final FrameLayout wrapperLayout = (FrameLayout) rootView.findViewById(R.id.rec_wrapper_layout);

        // 配置を設定。デバイスの種類に依らず画面の短い側を基準に4分の1の大きさを設定
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Uses the shorter screen side, so the preview is a square of a quarter of that side in
        // either orientation; e.g. 1080x1920 gives 1080 / 4 = 270 px each way.
        if (dm.widthPixels <= dm.heightPixels) {
            params.height = dm.widthPixels / 4;
            params.width = dm.widthPixels / 4;
        } else {
            params.height = dm.heightPixels / 4;
            params.width = dm.heightPixels / 4;
        }
        params.gravity = gravity;

        // カメラを取得
        try {
            // The catch block releases mCamera only if it is non-null; a failure here leaves
            // mPreview null, so onResume returns early and no recording setup happens.
            mCamera = Camera.getFrontCamera(getActivity());
        } catch (Camera.CameraException e) {
            e.printStackTrace();
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            setInitializedCamera(false);
            invalidRecordingNotify(getString(R.string.edit_video_rec_invalid_start));
            if (mInitCallback != null) {
                mInitCallback.initEnd();
            }
            mInitCallback = null;
            return null;
        }
        // Reached only after the camera opened, so the base class is told initialization succeeded
        // before the preview uses the camera.
        setInitializedCamera(true);

        // プレビュー画面を表示する
        mPreview = new CameraPreview(getActivity(), mCamera);
        wrapperLayout.addView(mPreview);

        if (mInitCallback != null) {
            mInitCallback.initEnd();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null preview means onCreateView failed to open the camera, so there is nothing to
        // resume.
        if (mPreview == null) {
            return;
        }

        // カメラをリリースしている場合でも復活させるための対処
        if (mCamera == null) {
            try {
                mCamera = Camera.getFrontCamera(getActivity());
                mPreview.setCamera(mCamera);
            } catch (Camera.CameraException e) {
                e.printStackTrace();
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                return;
            }
        }

        // Saves the current default handler so onPause can put it back.
        mPrevUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtHandler = new Thread.UncaughtExceptionHandler() {
            // Initialized while this object is constructed, before
            // setDefaultUncaughtExceptionHandler runs, so it holds the handler being replaced and
            // the crash is still passed on after the camera is released.
            private final Thread.UncaughtExceptionHandler sDefaultHandler =
                    Thread.getDefaultUncaughtExceptionHandler();
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Releases the camera on any uncaught exception, so a crash does not leave the
                // device camera held.
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                // 本来のexception handlerにも渡す
                if (sDefaultHandler != null) {
                    sDefaultHandler.uncaughtException(thread, ex);
                }
            }
        });

        // SurfaceTextureの準備ができたら録画開始する
        mPreview.setOnSurfaceTexturePreparedListener(new CameraPreview.OnSurfaceTexturePreparedListener() {
            @Override
            public void onSurfaceTexturePreparedListener() {
                Activity activity = getActivity();
                if (mPreview != null && activity != null) {
                    // The texture matrix is updated every time the surface is prepared, even when
                    // no recording is pending.
                    mPreview.updateTextureMatrix();
                    try {
                        // The flag is cleared before starting, so a later surface preparation does
                        // not start a second recording.
                        if (mPendingStart) {
                            mPendingStart = false;
                            startRecInternal(mPendingFilePath);
                        }
                    } catch (Camera.CameraException e) {
                        // The listener interface cannot throw checked exceptions, so a failed
                        // start is reported to the user here.
                        e.printStackTrace();
                        invalidRecordingNotify(getString(R.string.edit_video_rec_invalid_start));
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Restores the previous handler only if ours is still the default, so a handler installed
        // later by other code is not overwritten.
        if (mUncaughtHandler != null && Thread.getDefaultUncaughtExceptionHandler() == mUncaughtHandler) {
            Thread.setDefaultUncaughtExceptionHandler(mPrevUncaughtHandler);
        }
        mUncaughtHandler = null;

        // Releasing here is what makes onResume reopen the camera through its null check.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void startRecInternal(final String filePath) throws Camera.CameraException {
        // With no camera held, the start is deferred; the surface-prepared listener performs it
        // once the preview is ready.
        if (mCamera == null) {
            mPendingStart = true;
            mPendingFilePath = filePath;
        } else {
            try {
                // Unlocks the camera so MediaRecorder can use it through setCamera.
                mCamera.unlock();

                mRecorder = new MediaRecorder();

                mRecorder.setCamera(mCamera.getCamera());
                mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                // MediaRecorder needs sources set before the output format, and the format before
                // encoders, output file and video settings; prepare then start must come last.
                mRecorder.setAudioSamplingRate(22050);            // 22.05kHz
                mRecorder.setAudioEncodingBitRate(64 * 1024);     // 64kbps
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.setOutputFile(filePath);
                mRecorder.setVideoFrameRate(30);

                int desiredVideoEncodingBitrate = 512000;
                mRecorder.setVideoEncodingBitRate(desiredVideoEncodingBitrate);

                int currentOrientation = mCamera.getOrientation();
                // Counter-rotates the recording by the camera orientation: 270 gives 90, 90 gives
                // 270, and 0 gives 360 % 360 = 0, keeping the hint in the 0..359 range.
                int desiredOrientation = (360 - currentOrientation) % 360;
                mRecorder.setOrientationHint(desiredOrientation);

                // The first attempt uses the camera's minimum recording size; the retry uses the
                // camcorder profile size instead.
                android.hardware.Camera.Size size = mCamera.getMinimumVideoRecSize();
                mRecorder.setVideoSize(size.width, size.height);

                mRecorder.prepare();
                mRecorder.start();
            } catch (Exception e) {
                // Any failure while configuring or starting lands here; stop may throw when
                // recording never started, so reset and release run in finally and the field is
                // cleared before the retry.
                if (mRecorder != null) {
                    try {
                        mRecorder.stop();
                    } catch(RuntimeException re) {
                        re.printStackTrace();
                    } finally {
                        mRecorder.reset();
                        mRecorder.release();
                        mRecorder = null;
                    }
                }
                // A second attempt is made with a different video size; only its failure reaches
                // the caller.
                startRecInternalRetry(filePath);
            }
        }
    }

    /**
     * Repeats the recorder setup of startRecInternal, but sets the video size from the
     * high-quality camcorder profile of the same camera index. The camera is not unlocked again
     * here.
     */
    protected void startRecInternalRetry(final String filePath) throws Camera.CameraException{
        try {
            mRecorder = new MediaRecorder();

            mRecorder.setCamera(mCamera.getCamera());
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setAudioSamplingRate(22050);            // 22.05kHz
            mRecorder.setAudioEncodingBitRate(64 * 1024);     // 64kbps
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(filePath);
            mRecorder.setVideoFrameRate(30);

            int desiredVideoEncodingBitrate = 512000;
            mRecorder.setVideoEncodingBitRate(desiredVideoEncodingBitrate);

            int currentOrientation = mCamera.getOrientation();
            int desiredOrientation = (360 - currentOrientation) % 360;
            mRecorder.setOrientationHint(desiredOrientation);

            int camIndex = mCamera.getCameraIndex();
            // Looks up the profile for the camera's own index, so the size matches the front
            // camera and not the default camera.
            CamcorderProfile camcorderProfile = CamcorderProfile.get(camIndex, CamcorderProfile.QUALITY_HIGH);
            mRecorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);

            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            if (mRecorder != null) {
                try {
                    mRecorder.stop();
                } catch(RuntimeException re) {
                    re.printStackTrace();
                } finally {
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;
                }
            }
            // On this final failure the camera is released as well, so a later onResume reopens
            // it.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            Log.e(TAG, String.valueOf(e.getMessage()));
            // Wraps the cause in the checked exception the caller must handle; the surface
            // listener in onResume reports it with an alert.
            throw new Camera.CameraException(e);
        }
    }
}
