/*
 * Implements a fullscreen video control overlay with a play/pause/replay button, a close button, a
 * seek bar and time labels, all driven by an OnControlListener. Clicks and seek-bar events go out
 * through the listener. The player pushes state back through setPlaying, setEnded, setTotalTime,
 * setCurrentTime and the loading methods. A single main-thread Handler runs three kinds of delayed
 * work: fading the controls out after one second, polling the playback position every 200 ms while
 * playing, and swapping the button for a spinner. mState, mViewsHide and mLoadingState together
 * decide whether each of these may act.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import jp.co.dalrizo.openrec.R;

public class FullscreenVideoControllerView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = FullscreenVideoControllerView.class.getSimpleName();
    private static final int ANIM_DURATION_FADE = 1000;

    public interface OnControlListener {
        int getCurrentPosition();

        int getDuration();

        void onClickStart();

        void onClickStop();

        void onClickRestart();

        void onClose();

        void onProgressChanged(int value, boolean fromUser);

        void onStartTrackingTouch();

        void onStopTrackingTouch(int value);
    }

    /**
     * mState names the action the start/stop button will trigger next. setPlaying(true) stores
     * STATE_PAUSE, so STATE_PAUSE means the video is playing.
     */
    public static final int STATE_START = 0;
    public static final int STATE_PAUSE = 1;
    public static final int STATE_REPLAY = 2;

    private ImageButton mStartStopButton;
    private ImageButton mCloseButton;
    private TextView mCurrentTimeLabel;
    private SeekBar mSeekBar;
    private TextView mTotalTimeLabel;

    private int mState = STATE_START;
    private boolean mViewsHide = false;

    private OnControlListener mOnControlListener;

    private Handler mHandler;

    public FullscreenVideoControllerView(Context context) {
        this(context, null);
    }

    public FullscreenVideoControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FullscreenVideoControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflates with attachToRoot true, so the child views exist before the findViewById
        // lookups below.
        LayoutInflater.from(context).inflate(R.layout.view_fullscreen_video_controller, this, true);

        mCloseButton = findViewById(R.id.fullscreen_video_controller_close_button);
        mStartStopButton = findViewById(R.id.fullscreen_video_controller_start_stop_button);
        mCurrentTimeLabel = findViewById(R.id.fullscreen_video_controller_current_time_label);
        mSeekBar = findViewById(R.id.fullscreen_video_controller_seek_bar);
        mTotalTimeLabel = findViewById(R.id.fullscreen_video_controller_total_time_label);
        mLoading = (ProgressBar) findViewById(R.id.fullscreen_video_controller_loading);

        mCloseButton.setOnClickListener(this);
        mStartStopButton.setOnClickListener(this);

        mHandler = new Handler();
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        // Sets both labels to "0:00" and the seek bar to 0 before any duration is known.
        setCurrentTime(0, false);
        setTotalTime(0);

        // Schedules an auto-hide, but mDelayedHideTask only hides if the player has already
        // reported playing by then.
        postHide();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_play_fullscreen_video_layout:
                onTouchBackground();
                break;
            case R.id.fullscreen_video_controller_start_stop_button:
                // While the controls are hidden, a tap on either button only reveals them, so a
                // tap that cannot see its target never starts, stops or closes anything.
                if (mViewsHide) {
                    onTouchBackground();
                } else {
                    onStartStop();
                }
                break;
            case R.id.fullscreen_video_controller_close_button:
                if (mViewsHide) {
                    onTouchBackground();
                } else {
                    onClose();
                }
                break;
            default:
                break;
        }
    }

    private void onTouchBackground() {
        if (mViewsHide) {
            show();
            postHide();
        } else {
            // The controls stay visible while the spinner shows, but the pending auto-hide is
            // still cancelled.
            if (mLoading.getVisibility() == GONE) {
                hide();
            }
            cancelPostHide();
        }
    }

    private void onStartStop() {
        if (mOnControlListener != null) {
            switch (mState) {
                case STATE_START:
                    mOnControlListener.onClickStart();
                    break;
                case STATE_PAUSE:
                    mOnControlListener.onClickStop();
                    break;
                // After a restart, the auto-hide is scheduled here because setPlaying(true) may
                // also post it; postHide cancels first, so only one is ever pending.
                case STATE_REPLAY:
                    mOnControlListener.onClickRestart();
                    postHide();
                    break;
                default:
                    break;
            }
        }
    }

    private void onClose() {
        mOnControlListener.onClose();
    }

    public void setOnControlListener(OnControlListener onControlListener) {
        this.mOnControlListener = onControlListener;
    }

    public int getState() {
        return mState;
    }

    /**
     * The seek bar works in milliseconds, while the label drops the sub-second part: 90500 ms
     * shows "1:30" with max 90500.
     */
    public void setTotalTime(int time_ms) {
        setTimetable(mTotalTimeLabel, time_ms / 1000);

        mSeekBar.setMax(time_ms);
    }

    public void setCurrentTime(int time_ms, boolean fromUser) {
        setTimetable(mCurrentTimeLabel, time_ms / 1000);

        // Progress is not written back for user drags, so the thumb is not moved under the user's
        // finger while the label still tracks it.
        if (!fromUser) {
            mSeekBar.setProgress(time_ms);
        }
    }

    public void setPlaying(boolean isPlaying) {
        if (isPlaying) {
            mStartStopButton.setImageResource(R.drawable.bu_playvideo_pause_01);
            mState = STATE_PAUSE;
            postHide();
        } else {
            mStartStopButton.setImageResource(R.drawable.bu_playvideo_play_01);
            mState = STATE_START;
            cancelPostHide();
        }
    }

    public void setEnded() {
        mStartStopButton.setImageResource(R.drawable.bu_playvideo_replay_01);
        mState = STATE_REPLAY;

        show();
        cancelPostHide();

        mSeekBar.setProgress(mSeekBar.getMax());
        // Copies the total label text so both labels match exactly, instead of deriving the
        // current time from the seek bar.
        mCurrentTimeLabel.setText(mTotalTimeLabel.getText());
    }

    public void show() {
        Animation alphaAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        // The seek bar is enabled as the fade-in starts. When the fade-in ends, the position poll
        // restarts at once, so the thumb is current as soon as the controls are visible.
        alphaAnim.setAnimationListener(new AnimationAdapter() {

            @Override
            public void onAnimationStart(Animation animation) {
                mSeekBar.setEnabled(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mHandler.post(mUpdateProgressTask);
            }
        });
        startAnimation(alphaAnim);

        mViewsHide = false;
    }

    public void hide() {
        Animation alphaAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        alphaAnim.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mSeekBar.setEnabled(false);
            }
        });
        startAnimation(alphaAnim);

        // Position polling continues while the controls are hidden; mUpdateProgressTask stops on
        // its own once mState leaves STATE_PAUSE.
        postProgressUpdate();

        mViewsHide = true;
    }

    /**
     * Removing any earlier callback first restarts the one-second timer rather than queuing a
     * second hide.
     */
    public void postHide() {
        cancelPostHide();
        mHandler.postDelayed(mDelayedHideTask, ANIM_DURATION_FADE);
    }

    private void cancelPostHide() {
        mHandler.removeCallbacks(mDelayedHideTask);
    }

    private void postProgressUpdate() {
        cancelPostProgressUpdate();
        mHandler.postDelayed(mUpdateProgressTask, 200);
    }

    private void cancelPostProgressUpdate() {
        mHandler.removeCallbacks(mUpdateProgressTask);
    }

    private Runnable mDelayedHideTask = new Runnable() {
        @Override
        public void run() {
            // Fires only while playing, while the spinner is gone and while the controls are
            // visible. A paused, loading or already hidden overlay is left as it is.
            if (mState == STATE_PAUSE && mLoading.getVisibility() == GONE && !mViewsHide)
                hide();
        }
    };

    private Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 200 ms only while playing. After pause, end or a drag, the
            // chain stops until postProgressUpdate or show starts it again.
            if (mState == STATE_PAUSE) {
                setCurrentTime(mOnControlListener.getCurrentPosition(), false);
                postProgressUpdate();
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mOnControlListener != null)
                mOnControlListener.onProgressChanged(progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // During a drag, the auto-hide and position polling are both halted, so the overlay
            // stays up and polling does not fight the user's thumb position.
            cancelPostHide();
            cancelPostProgressUpdate();
            if (mOnControlListener != null)
                mOnControlListener.onStartTrackingTouch();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mOnControlListener != null) {
                mOnControlListener.onStopTrackingTouch(seekBar.getProgress());
                // Polling resumes 200 ms after release. The auto-hide is not rescheduled here.
                postProgressUpdate();
            }
        }
    };

    /**
     * An empty listener, so the animation callbacks above override only the events they need.
     */
    private static class AnimationAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Takes whole seconds and clamps negatives to 0. Hours appear only when non-zero: 3725 gives
     * hour 1, min 2, sec 5, shown as "1:02:05", and 125 gives "2:05".
     */
    private static void setTimetable(TextView textView, int sec) {
        if (sec < 0)
            sec = 0;

        int hour = (int) Math.floor(sec / 60 / 60);
        int min = (int) Math.floor((sec / 60) % 60);
        sec = (int) Math.floor(sec % 60);

        String text;
        if (hour > 0) {
            text = String.format(Locale.getDefault(), "%01d:%02d:%02d", hour, min, sec);
        } else {
            text = String.format(Locale.getDefault(), "%01d:%02d", min, sec);
        }
        textView.setText(text);
    }


    /**
     * Holds the most recently requested loading state. The delayed tasks read it so that only the
     * latest request takes visible effect.
     */
    private boolean mLoadingState = false;
    private ProgressBar mLoading;

    private Runnable mPostShowLoadingTask = new Runnable() {
        @Override
        public void run() {
            // Locks on the view, matching the synchronized showLoading and hideLoading, so the
            // flag is read consistently with its last write.
            synchronized (FullscreenVideoControllerView.this) {
                if (mLoadingState) {
                    mStartStopButton.setVisibility(GONE);
                    mLoading.setVisibility(VISIBLE);
                }
            }
        }
    };

    private Runnable mPostHideLoadingTask = new Runnable() {
        @Override
        public void run() {
            synchronized (FullscreenVideoControllerView.this) {
                if (!mLoadingState) {
                    mStartStopButton.setVisibility(VISIBLE);
                    mLoading.setVisibility(GONE);
                }
            }
        }
    };

    public synchronized void showLoading() {
        mLoadingState = true;

        // The 10 ms delay lets a quick showLoading/hideLoading pair cancel out: each task rechecks
        // mLoadingState and does nothing if it has flipped. The auto-hide is cancelled so the
        // overlay stays up while loading.
        mHandler.postDelayed(mPostShowLoadingTask, 10);
        cancelPostHide();
    }

    public synchronized void hideLoading() {
        mLoadingState = false;

        mHandler.postDelayed(mPostHideLoadingTask, 10);

        // When loading finishes during playback, the controls are hidden at once instead of
        // waiting for the delayed hide.
        if (mState == STATE_PAUSE) hide();
    }

}
