/*
 * Records microphone audio to MPEG-4/AAC files through MediaRecorder and supports pause and resume
 * by writing each stretch to its own numbered segment file. startRec begins segment 0 for the
 * output path taken from the arguments, pauseRec stops and releases the recorder, and resumeRec
 * opens the next segment. Stopping runs stopRecPre, stopRec and stopRecPost in that order. stopRec
 * either renames the single segment or joins all segments into the output path with MovieParser.
 * The segment number and status are carried across recreation through the saved state bundle.
 */
package jp.co.dalrizo.openrec.ui;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.hardware.Camera;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.MovieParser;

public class RecFragment extends RecFragmentBase {

    private final static String TAG = RecFragment.class.getSimpleName();

    /**
     * Null whenever no segment is being written. Each segment gets a new instance, because a
     * released MediaRecorder cannot be reused.
     */
    protected MediaRecorder mRecorder;

    /**
     * Index of the segment being written: 0 after startRec, plus one for each resumeRec.
     */
    private int mRecordNumber;
    private String mOrigFilePath;

    private static final String STATE_RECORD_NUMBER = "record_number";
    private static final String STATE_CURRENT_STATE = "current_state";

    enum Status {
        IDLE,
        RECORDING,
        PAUSING
    }

    private Status mCurrentStatus = Status.IDLE;
    private boolean isInitializedCamera = false;

    @Override
    public boolean isInitializedCamera() {
        return isInitializedCamera;
    }

    @Override
    protected void setInitializedCamera(boolean initializedCamera) {
        Log.d(TAG, "setInitializedCamera" + initializedCamera);
        isInitializedCamera = initializedCamera;
    }

    /**
     * The path goes into the arguments so it survives fragment recreation; startRec and
     * onActivityCreated read it back from there.
     */
    public static RecFragment newInstance(String filePath) {
        Bundle args = new Bundle();
        args.putString(PARAM_OUTPUT_PATH, filePath);
        RecFragment fragment = new RecFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public RecFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rec, container, false);

        // Makes the view a square a quarter of the shorter screen side. Example: 1080x1920 gives
        // 270x270 px.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (dm.widthPixels <= dm.heightPixels) {
            params.height = dm.widthPixels / 4;
            params.width = dm.widthPixels / 4;
        } else {
            params.height = dm.heightPixels / 4;
            params.width = dm.heightPixels / 4;
        }

        return view;
    }

    @Override
    public void onPause() {
        // A running recording is finished into its file when the fragment pauses. A stopRec
        // failure is only logged, and the status still returns to IDLE. A PAUSING recording is
        // left as it is.
        if (mCurrentStatus == Status.RECORDING) {
            stopRecPre();

            try {
                stopRec();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }

            stopRecPost();
        }


        super.onPause();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_RECORD_NUMBER, mRecordNumber);
        outState.putSerializable(STATE_CURRENT_STATE, mCurrentStatus);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Only the segment number and status are in the bundle; the output path is read again
            // from the arguments.
            mRecordNumber = savedInstanceState.getInt(STATE_RECORD_NUMBER);
            mCurrentStatus = (Status) savedInstanceState.getSerializable(STATE_CURRENT_STATE);
            mOrigFilePath = getArguments().getString(PARAM_OUTPUT_PATH);
        }
    }

    /**
     * No-op: this class never calls an init callback.
     */
    @Override
    public void setInitCallback(InitCallback callback) {
    }

    /**
     * Restarts numbering at 0. The status becomes RECORDING even when the start fails, so callers
     * learn of a failure only from the return value.
     */
    @Override
    public boolean startRec() {
        mRecordNumber = 0;
        mOrigFilePath = getArguments().getString(PARAM_OUTPUT_PATH);

        boolean result = true;
        try {
            startRecInternal(getFilePath(mOrigFilePath, mRecordNumber));
        } catch (Camera.CameraException e) {
            e.printStackTrace();
            result = false;
        }

        mCurrentStatus = Status.RECORDING;
        return result;
    }

    @Override
    public boolean stopRecPre() {
        if (mRecorder == null) {
            return false;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException re) {
            re.printStackTrace();
            return false;
        } finally {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
        return true;
    }

    @Override
    public void stopRec() {
        // With one segment, no join is needed. Example: "/sdcard/a.mp4" at number 0 renames
        // "/sdcard/a-0.mp4" to "/sdcard/a.mp4".
        if (mRecordNumber == 0) {
            renameToOrigin(getFilePath(mOrigFilePath, mRecordNumber));
            return;
        }

        // Concatenate every existing segment into the original path
        List<String> inputFiles = new ArrayList<String>();
        for (int i = 0; i <= mRecordNumber; i++) {
            String path = getFilePath(mOrigFilePath, i);
            // Segments whose files do not exist, such as one whose resume failed to start, are
            // left out of the join.
            if (new File(path).exists()) {
                inputFiles.add(path);
            }
        }

        boolean success = true;
        Exception exception = null;
        try {
            MovieParser.concat(inputFiles, mOrigFilePath);
        } catch (Exception e) {
            success = false;
            exception = e;
        } finally {
            // Segment files are deleted only when the join succeeds. A failed join keeps
            // them.
            if (success) {
                for (String file : inputFiles) {
                    new File(file).delete();
                }
            }
        }

        // Rethrown only after the keep-or-delete decision, so the caller sees the failure and the
        // segments are still on disk.
        if (!success) {
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void stopRecPost() {
        mCurrentStatus = Status.IDLE;
    }

    @Override
    public void pauseRec() {
        // The status changes even when there is no recorder to stop, for example after a failed
        // start.
        mCurrentStatus = Status.PAUSING;

        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);

            } finally {
                mRecorder.reset();
                mRecorder.release(); // Now the object cannot be reused
                mRecorder = null;
            }
        }
    }

    @Override
    public boolean resumeRec() {
        // The number advances even if the new segment fails to start. stopRec's existence check
        // skips that missing file.
        mRecordNumber++;
        boolean result = true;
        try {
            startRecInternal(getFilePath(mOrigFilePath, mRecordNumber));
        } catch (Camera.CameraException e) {
            e.printStackTrace();
            result = false;
        }

        mCurrentStatus = Status.RECORDING;
        return result;
    }

    @Override
    public void deleteRec() {
        // A null path means startRec never ran and there is nothing to delete. Otherwise every
        // segment 0..mRecordNumber and the joined file are removed, and delete results are
        // ignored.
        if (mOrigFilePath != null) {
            for (int i = 0; i < mRecordNumber + 1; i++) {
                File file = new File(getFilePath(mOrigFilePath, i));
                file.delete();
            }
            File origFile = new File(mOrigFilePath);
            origFile.delete();
        }
    }

    /**
     * MediaRecorder requires this order: source before output format, format before encoder and
     * output file, prepare before start. prepare failures become CameraException, which callers
     * catch. Any other failure is wrapped in RuntimeException and passes them.
     */
    protected void startRecInternal(String filePath) throws Camera.CameraException {
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
            mRecorder.setAudioEncodingBitRate(AUDIO_BIT_RATE);

            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            mRecorder.setOutputFile(filePath);

            try {
                mRecorder.prepare();
            } catch (IllegalStateException e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                throw new Camera.CameraException(e);
            } catch (IOException e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                throw new Camera.CameraException(e);
            }

            mRecorder.start();
        } catch (Camera.CameraException e) {
            throw e;
        } catch (final Throwable t) {
            throw new RuntimeException(t);
        }
    }

}
