/*
 * Overlays a video with playback controls: a start/stop button and its mini twin, a seek bar with
 * current and total time labels, zoom, close and trouble-report buttons, and a loading spinner.
 * Clicks and seek-bar events go to an OnControlListener supplied by the host. The host pushes
 * state back through setPlaying, setEnded, setTotalTime, setCurrentTime and the loading methods.
 * The play state lives in the start/stop button's tag and the hidden state in mViewsHide, and both
 * decide whether the delayed hide task fades the controls out and whether the progress task keeps
 * polling. One Handler runs both tasks: a one-second auto-hide and a 200 ms position poll.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieDetail;

public class VideoControllerView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = VideoControllerView.class.getSimpleName();

    /**
     * フェードイン・フェードアウトのアニメーション時間を指定します.
     */
    private static final int ANIM_DURATION_FADE = 1000;

    /**
     * 動画のコントローラーで利用される状態を表す列挙型です.
     */
    public enum StartStopState {

        /**
         * Stored as the start/stop button's tag and names what a press will do: START means not
         * playing and a press starts, PAUSE means playing and a press pauses, REPLAY means
         * playback ended and a press restarts it.
         */
        START, PAUSE, REPLAY

    }

    /**
     * A listener that does nothing, so the anonymous listeners in show and hide override only the
     * callbacks they need.
     */
    static class AnimationAdapter implements Animation.AnimationListener {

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
     * The host side of the controller: the view reports clicks and seek-bar events through it and
     * asks it for the playback position and whether zoom is allowed.
     */
    public interface OnControlListener {
        /**
         * 止めるボタンをクリックしたときに呼び出されます.
         */
        void onClickStop();

        /**
         * 始めるボタンをクリックしたときに呼び出されます.
         */
        void onClickStart();

        /**
         * リスタートするボタンをクリックしたときに呼び出されます.
         */
        void onClickRestart();

        /**
         * 拡大・縮小ボタンをクリックしたときに呼び出されます.
         */
        void onZoom(boolean isZoom);

        /**
         * 拡大縮小率を変更出来るかどうか判定します.
         */
        boolean canZoom();

        /**
         * 閉じるボタンをクリックしたときに呼び出されます.
         */
        void onClose();

        /**
         * 再生位置を取得します.
         *
         * @return ミリ秒単位の再生位置
         */
        int getCurrentPosition();

        /**
         * 総再生時間を返します.
         *
         * @return ミリ秒単位の再生時間
         */
        int getDuration();

        /**
         * 再生中か否かを返します.
         *
         * @return 再生中の場合はtrue
         */
        boolean isPlaying();

        /**
         * シークバーの変更時に呼び出します.
         *
         * @param value シークバーの値
         * @param fromUser ユーザーの操作によるものか否か
         */
        void onProgressChanged(int value, boolean fromUser);

        /**
         * シークバーを操作時に呼び出します.
         */
        void onStartTrackingTouch();

        /**
         * シークバー操作を終了時に呼び出します.
         *
         * @param value シークバーの値
         */
        void onStopTrackingTouch(int value);

    }

    /**
     * Bound to the looper of the thread that constructs the view, and carries both the delayed
     * hide task and the progress polling task.
     */
    private Handler mHandler;

    private OnControlListener mOnControlListener;

    /**
     * Container the fade animations run on; tapping it toggles the controls.
     */
    private RelativeLayout mWrapperLayout;
    /**
     * Made visible as the controls fade out and gone as they fade in, so a tap on it while hidden
     * brings them back.
     */
    private View mOverlayView;
    private ImageButton mCloseButton;
    private ImageButton mStartStopButton;
    private ImageButton mTroubleButton;
    private TextView mCurrentTimeLabel;
    private SeekBar mSeekBar;
    private TextView mTotalTimeLabel;
    private ImageButton mZoomButton;
    private ImageButton mMiniStartStopButton;
    /**
     * While this spinner is visible, background taps and the delayed hide task leave the controls
     * shown.
     */
    private ProgressBar mLoading;

    /**
     * True after hide() and false after show(); background taps and the delayed hide task read it.
     */
    private boolean mViewsHide = false;
    /**
     * Movie and listener kept only for the report sent from the trouble dialog.
     */
    private MovieDetail mMovie;
    private MovieDetail.SpamListener mListener = null;

    public VideoControllerView(Context context) {
        this(context, null);
    }

    public VideoControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates and attaches the layout, wires every clickable view to onClick, then seeds state.
     * The zoom tag starts at the full-screen drawable that onZoom compares against, both labels
     * read 0:00, and an auto-hide is scheduled. The start/stop tag is left unset, so
     * getCurrentButtonState returns null and start/stop clicks are ignored until setPlaying or
     * setEnded runs.
     */
    public VideoControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.video_controller_view, this, true);

        mWrapperLayout = (RelativeLayout) findViewById(R.id.video_controller_wrapper_layout);
        mCloseButton = (ImageButton) findViewById(R.id.video_controller_close_button);
        mTroubleButton = (ImageButton) findViewById(R.id.video_controller_trouble_button);
        mStartStopButton = (ImageButton) findViewById(R.id.video_controller_start_stop_button);
        mCurrentTimeLabel = (TextView) findViewById(R.id.video_controller_current_time_label);
        mSeekBar = (SeekBar) findViewById(R.id.video_controller_seek_bar);
        mTotalTimeLabel = (TextView) findViewById(R.id.video_controller_total_time_label);
        mZoomButton = (ImageButton) findViewById(R.id.video_controller_zoom_button);
        mMiniStartStopButton = (ImageButton) findViewById(R.id.video_controller_mini_start_stop_button);
        mOverlayView = findViewById(R.id.video_controller_overlay_view);
        mLoading = (ProgressBar) findViewById(R.id.video_controller_loading);

        mWrapperLayout.setOnClickListener(this);
        mOverlayView.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);
        mTroubleButton.setOnClickListener(this);
        mStartStopButton.setOnClickListener(this);
        mMiniStartStopButton.setOnClickListener(this);
        mZoomButton.setOnClickListener(this);

        mHandler = new Handler();

        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        mZoomButton.setTag(R.drawable.bu_playvideo_fullscreen_01);
        setCurrentTime(0, false);
        setTotalTime(0);
        postHide();
    }

    /**
     * Dispatches by view id: the background and the overlay share the toggle, and both start/stop
     * buttons share one handler.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.video_controller_wrapper_layout || id == R.id.video_controller_overlay_view) {
            onTouchBackground(v);
        } else if (id == R.id.video_controller_trouble_button) {
            onTrouble(v);
        } else if (id == R.id.video_controller_start_stop_button || id == R.id.video_controller_mini_start_stop_button) {
            onStartStop(v);
        } else if (id == R.id.video_controller_zoom_button) {
            onZoom(v);
        } else if (id == R.id.video_controller_close_button) {
            onClose(v);
        }
    }

    /**
     * When hidden, fades in and schedules the auto-hide. When shown, hides at once unless loading
     * is in progress, and in either shown case drops any pending auto-hide.
     */
    void onTouchBackground(View v) {
        if (mViewsHide) {
            show();
            postHide();
        } else {
            if (mLoading.getVisibility() == View.GONE) {
                hide();
            }
            cancelPostHide();
        }
    }

    /**
     * Asks for confirmation first. Only the positive button sends a report, using the movie and
     * listener last given to setMovie; the negative button just dismisses.
     */
    void onTrouble(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.trouble_dialog_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MovieDetail.postReport(getContext(), mMovie, mListener);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Reads the state from the button tag and forwards the matching callback; nothing happens
     * while no listener is set or the tag is still unset.
     */
    void onStartStop(View v) {
        StartStopState state = getCurrentButtonState();
        if (mOnControlListener != null && state != null) {
            switch (state) {
                case START:
                    mOnControlListener.onClickStart();
                    break;

                case PAUSE:
                    mOnControlListener.onClickStop();
                    break;

                case REPLAY:
                    mOnControlListener.onClickRestart();
                    postHide(); // リプレイ時には動画再生時と同じタイミングで非表示にする
                    break;

                default:
                    break;

            }
        }
    }

    /**
     * The zoom tag holds the drawable id currently shown: the full-screen icon means this press
     * enlarges, and any other id means it shrinks. Tag and icon are swapped before the listener is
     * told, and nothing at all happens when canZoom returns false.
     */
    void onZoom(View v) {
        if (mOnControlListener.canZoom()) {

            postHide();

            int resId = (int) mZoomButton.getTag();
            if (resId == R.drawable.bu_playvideo_fullscreen_01) {

                // 拡大表示する場合に実行する処理.
                setZoomButtonState(true);

                // 通知.
                mOnControlListener.onZoom(true);

            } else {

                // 縮小表示する場合に実行する処理.
                setZoomButtonState(false);

                // 通知.
                mOnControlListener.onZoom(false);

            }
        }
    }

    /**
     * Keeps tag and icon in step, so the host can also call it to sync the button. While zoomed,
     * the close and trouble buttons are gone; leaving zoom makes both visible whatever they were
     * before.
     */
    public void setZoomButtonState(boolean isZoom) {
        if (isZoom) {
            mZoomButton.setTag(R.drawable.bu_playvideo_backscreen_01);
            mZoomButton.setImageResource(R.drawable.bu_playvideo_backscreen_01);
            mCloseButton.setVisibility(View.GONE);
            mTroubleButton.setVisibility(View.GONE);
        } else {
            mZoomButton.setTag(R.drawable.bu_playvideo_fullscreen_01);
            mZoomButton.setImageResource(R.drawable.bu_playvideo_fullscreen_01);
            mCloseButton.setVisibility(View.VISIBLE);
            mTroubleButton.setVisibility(View.VISIBLE);
        }

    }

    void onClose(View v) {

        mOnControlListener.onClose();

    }

    /**
     * Calls equals on both arguments, so neither may be null.
     */
    public void setMovie(MovieDetail movie, MovieDetail.SpamListener listener) {
        if (!movie.equals(mMovie)) {
            mMovie = movie;
        }
        if (!listener.equals(mListener)) {
            mListener = listener;
        }
    }

    public void setOnControlListener(OnControlListener onControlListener) {
        mOnControlListener = onControlListener;
    }

    /**
     * The label shows whole seconds while the seek bar runs in milliseconds; for example, 125500
     * ms gives a max of 125500 and the label 2:05.
     */
    public void setTotalTime(int msec) {
        setTimetable(mTotalTimeLabel, msec / 1000);
        mSeekBar.setMax(msec);
    }

    /**
     * With fromUser true, only the label changes, so the bar stays where the user's drag put it;
     * otherwise the bar moves to msec too.
     */
    public void setCurrentTime(int msec, boolean fromUser) {
        setTimetable(mCurrentTimeLabel, msec / 1000);
        if (fromUser == false) {
            mSeekBar.setProgress(msec);
        }
    }

    /**
     * While playing, the tag becomes PAUSE, which arms the auto-hide and lets the progress task
     * keep polling. When not playing, it becomes START, and the pending hide is dropped so the
     * controls stay up.
     */
    public void setPlaying(boolean isPlaying) {
        if (isPlaying) {
            mStartStopButton.setImageResource(R.drawable.bu_playvideo_pause_01);
            mMiniStartStopButton.setImageResource(R.drawable.bu_playvideo_pause_mini_01);
            mStartStopButton.setTag(StartStopState.PAUSE);
            postHide();
        } else {
            mStartStopButton.setImageResource(R.drawable.bu_playvideo_play_01);
            mMiniStartStopButton.setImageResource(R.drawable.bu_playvideo_play_mini_01);
            mStartStopButton.setTag(StartStopState.START);
            cancelPostHide();
        }
    }

    /**
     * Switches both buttons to replay and shows the controls with no auto-hide. The REPLAY tag
     * also stops the progress loop, and the bar and current label are pinned to the end so they
     * show the total rather than the last polled position.
     */
    public void setEnded() {
        mStartStopButton.setImageResource(R.drawable.bu_playvideo_replay_01);
        mMiniStartStopButton.setImageResource(R.drawable.bu_playvideo_replay_mini_01);
        mStartStopButton.setTag(StartStopState.REPLAY);
        show();
        cancelPostHide();
        mSeekBar.setProgress(mSeekBar.getMax());
        mCurrentTimeLabel.setText(mTotalTimeLabel.getText());
    }

    public void setVisibilityTroubleButton(int visibility) {
        mTroubleButton.setVisibility(visibility);
    }

    public void setVisibilityZoomButton(int visibility) {
        mZoomButton.setVisibility(visibility);
    }

    public void setVisibilityStartStopButton(int visibility) {
        mStartStopButton.setVisibility(visibility);
    }

    public void setVisibilityMiniStartStopButton(int visibility) {
        mMiniStartStopButton.setVisibility(visibility);
    }

    /**
     * Replaces the large start/stop button with the spinner and keeps the controls up by dropping
     * the pending hide.
     */
    public void showLoading() {
        mStartStopButton.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
        cancelPostHide();
    }

    /**
     * If playback is running when loading ends, the controls hide at once instead of waiting for
     * the auto-hide.
     */
    public void hideLoading() {
        mStartStopButton.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.GONE);
        if (getCurrentButtonState() == StartStopState.PAUSE) {
            hide();
        }
    }

    /**
     * フェードインで動画のコントローラーを表示します.
     */
    public void show() {
        // The overlay is removed as the fade-in starts, and when the fade-in ends a progress
        // update runs right away so the time label is current.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        animation.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mOverlayView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mHandler.post(mUpdateProgressTask);
            }
        });
        mWrapperLayout.startAnimation(animation);
        mViewsHide = false;
    }

    /**
     * フェードアウトで動画のコントローラーを非表示にします.
     */
    public void hide() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        // Captured before mViewsHide flips, so the overlay is only turned on when a visible panel
        // fades out, not on a repeated hide.
        final boolean wasShown = !mViewsHide;
        animation.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (wasShown) {
                    mOverlayView.setVisibility(View.VISIBLE);
                }
            }

        });
        mWrapperLayout.startAnimation(animation);
        // Polling restarts here, so the position keeps updating every 200 ms while playing even
        // with the controls hidden.
        postProgressUpdate();
        mViewsHide = true;
    }

    /**
     * Restarts the one-second countdown, so repeated calls push the hide back rather than
     * stacking.
     */
    public void postHide() {
        cancelPostHide();
        mHandler.postDelayed(mDelayedHideTask, ANIM_DURATION_FADE);
    }

    private void cancelPostHide() {
        mHandler.removeCallbacks(mDelayedHideTask);
    }

    /**
     * Hides only while playing, not loading and currently shown, so a paused, ended or buffering
     * player keeps its controls.
     */
    private Runnable mDelayedHideTask = new Runnable() {
        @Override
        public void run() {
            if (getCurrentButtonState() == StartStopState.PAUSE
                    && mLoading.getVisibility() == View.GONE && !mViewsHide) {
                hide();
            }
        }
    };

    /**
     * Schedules the next poll 1000 / 5 = 200 ms out, dropping any pending one first.
     */
    private void postProgressUpdate() {
        cancelPostProgressUpdate();
        mHandler.postDelayed(mUpdateProgressTask, ANIM_DURATION_FADE / 5);
    }

    private void cancelPostProgressUpdate() {
        mHandler.removeCallbacks(mUpdateProgressTask);
    }

    /**
     * Reschedules itself only while the tag is PAUSE, so the loop ends by itself once playback
     * stops or ends.
     */
    private Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            if (getCurrentButtonState() == StartStopState.PAUSE) {
                setCurrentTime(mOnControlListener.getCurrentPosition(), false);
                postProgressUpdate();
            }
        }
    };

    /**
     * onProgressChanged also fires for setProgress calls made by this view, with fromUser false.
     * Starting a drag stops both the auto-hide and the polling so neither moves the bar under the
     * finger. Ending a drag hands the final value to the host and resumes polling.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mOnControlListener != null) {
                mOnControlListener.onProgressChanged(progress, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            cancelPostHide();
            cancelPostProgressUpdate();
            if (mOnControlListener != null) {
                mOnControlListener.onStartTrackingTouch();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mOnControlListener != null) {
                mOnControlListener.onStopTrackingTouch(seekBar.getProgress());
                postProgressUpdate();
            }
        }

    };

    /**
     * Negative input is clamped to 0, and integer division splits the seconds: 3725 gives 1:02:05
     * and 125 gives 2:05. Minutes are zero-padded only when hours are shown.
     */
    private static void setTimetable(TextView v, int totalSeconds) {
        if (totalSeconds < 0) {
            totalSeconds = 0;
        }
        int hour = (int) Math.floor(totalSeconds / 60 / 60);
        int min = (int) Math.floor(totalSeconds / 60 % 60);
        int sec = (int) Math.floor(totalSeconds % 60);

        // 1時間以上の動画の場合、0:00:00表記にする
        String time;
        if (hour > 0) {
            time = String.format(Locale.getDefault(), "%01d:%02d:%02d", hour, min, sec);
        } else {
            time = String.format(Locale.getDefault(), "%01d:%02d", min, sec);
        }
        v.setText(time);

    }

    /**
     * 再生・停止ボタンの状態をタグから取得します.
     */
    public StartStopState getCurrentButtonState() {
        // Returns null until setPlaying or setEnded has set the tag.
        return (StartStopState) mStartStopButton.getTag();
    }

}
