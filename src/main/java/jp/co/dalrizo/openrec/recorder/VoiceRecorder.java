/*
 * Records microphone audio to a file as AAC in an MPEG-4 container, at 22050 Hz and 65,536 bps.
 * startRec releases any earlier recorder, configures and prepares a new MediaRecorder, and then
 * posts the actual start to a Handler. stopRec stops and releases the recorder and reports whether
 * the stop succeeded.
 */
package jp.co.dalrizo.openrec.recorder;

import android.media.MediaRecorder;
import android.os.Handler;

import jp.co.dalrizo.openrec.util.LogUtils;

public class VoiceRecorder {

    private static final String TAG = VoiceRecorder.class.getSimpleName();

    public static final int AUDIO_SAMPLING_RATE = 22050;

    public static final int AUDIO_BIT_RATE = 64 * 1024;

    private MediaRecorder mRecorder;
    
    private Handler mHandler = null;

    public VoiceRecorder() {
        // Binds to the looper of the constructing thread, which is where the deferred start runs.
        mHandler = new Handler();
    }

    public void startRec(final String filePath) throws Exception {
        stopRec();
        
        mRecorder = new MediaRecorder();
        // MediaRecorder requires the audio source to be set before the output format, and the
        // encoder after it; calling these in another order throws IllegalStateException.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        mRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
        mRecorder.setAudioEncodingBitRate(AUDIO_BIT_RATE);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        
        mRecorder.setOutputFile(filePath);
        
        try {
            mRecorder.prepare();
        } catch (Throwable t) {
            LogUtils.LOGE(TAG, t.getMessage());
            // The failed recorder stays in mRecorder, and the next startRec or stopRec releases
            // it.
            throw new RuntimeException(t);
        }
        
        // Start is deferred to the handler's looper, so recording has not begun when this method
        // returns. A stopRec before then releases the recorder, and the later start is then
        // skipped.
        final MediaRecorder recorder = mRecorder;
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                if (mRecorder != recorder) return;
                PlayerRecorderBase.startCaptureInternal();
                mRecorder.start();
            }
        });
    }

    public boolean stopRec() {
        boolean isSaved = false;
        if (mRecorder != null) {
            try {
                // stop throws a RuntimeException when nothing valid was recorded, including when
                // the posted start has not yet run; in that case the method returns false.
                mRecorder.stop();
                isSaved = true;
            } catch(RuntimeException re) {
                re.printStackTrace();
                isSaved = false;
            } finally {
                // Runs whether or not stop succeeded, so the native recorder is freed in either
                // case and a new startRec can begin.
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }
        }
        
        return isSaved;
    }
}
