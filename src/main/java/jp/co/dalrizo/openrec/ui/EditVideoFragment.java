/*
 * A panel for trimming a video and recording narration over it, driven by the hosting activity.
 * onAttach binds the activity as both the slider move listener and the interaction listener.
 * onCreateView picks the portrait or landscape layout, swaps in optional custom icons, sizes the
 * button bar, gives the video path to the range slider and forwards every button press to the
 * activity. The activity then drives the panel back through changeState, pauseRec/resumeRec,
 * setTimeText and notifyVideoPosition. The pause/resume button's tag records which of those two
 * actions its next click sends.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.ui.widget.VideoRangeSliderView;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.FileUtils;

public class EditVideoFragment extends Fragment {

    /**
     * Both argument keys are read in onCreateView.
     */
    public static final String EXTRA_VIDEO_PATH = "jp.co.dalrizo.openrec_android.extra.video_path";
    public static final String EXTRA_IS_ONE_STREAM = "jp.co.dalrizo.openrec_android.extra.is_one_stream";

    private View mRootView;
    private View mWrapperView;
    private View mCompleteButton;
    private TextView mTimeTextView;
    private VideoRangeSliderView mVideoRangeSliderView;
    private View mPreRecLayout;
    private View mRecordingLayout;
    private View mRecCompLayout;
    private View mMovieButton;
    private View mVoiceButton;
    private View mRecStopButton;
    private View mRecPauseResumeButton;
    private View mRecCompleteButton;
    private View mRecResetButton;

    /**
     * Default icons; applyPalette may replace them with custom drawables, and pauseRec/resumeRec
     * show whichever is current.
     */
    private int mRecPauseIconId = R.drawable.edit_video_mic_pause;
    private int mRecResumeIconId = R.drawable.edit_video_mic_go;

    /**
     * Set in onAttach, which runs before onCreateView hands it to the slider.
     */
    private VideoRangeSliderView.OnMoveListener mSliderMoveListener;
    private OnFragmentInteractionListener mInteractionListener;

    /**
     * Created in onCreateView on the main thread, so notifyVideoPosition works only after the view
     * exists.
     */
    private Handler mHandler;

    /**
     * Each method matches one button, except onHide, which hide() calls.
     */
    interface OnFragmentInteractionListener {
        public void onRecVoice();
        public void onRecMovie();
        public void onRecStop();
        public void onRecPause();
        public void onRecResume();
        public void onRecComplete();
        public void onRecReset();
        public void onComplete();
        public void onHide();
    }

    /**
     * Each state selects which of the three button layouts changeState shows.
     */
    enum Status {
        PRE_RECORDING,
        RECORDING,
        RECORD_COMPLETE,
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (ActivityRotationUtil.isLandscape(getActivity())) {
            mRootView = inflater.inflate(R.layout.fragment_edit_video_land, container, false);
        } else {
            mRootView = inflater.inflate(R.layout.fragment_edit_video, container, false);
        }

        // Runs after inflation because it looks up views inside mRootView, and before the icon ids
        // are used by resumeRec/pauseRec.
        applyPalette();

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        mWrapperView = mRootView.findViewById(R.id.edit_video_wrapper);
        mCompleteButton = mRootView.findViewById(R.id.edit_video_complete_button);
        mTimeTextView = (TextView)mRootView.findViewById(R.id.edit_video_time_text);
        mVideoRangeSliderView = (VideoRangeSliderView)mRootView.findViewById(R.id.edit_video_video_range_slider);
        mPreRecLayout = mRootView.findViewById(R.id.edit_video_pre_rec_layout);
        mRecordingLayout = mRootView.findViewById(R.id.edit_video_recording_layout);
        mRecCompLayout = mRootView.findViewById(R.id.edit_video_rec_comp_layout);
        mVoiceButton = mRootView.findViewById(R.id.edit_video_voice_button);
        mMovieButton = mRootView.findViewById(R.id.edit_video_movie_button);
        mRecStopButton = mRootView.findViewById(R.id.edit_video_rec_stop_button);
        mRecPauseResumeButton = mRootView.findViewById(R.id.edit_video_rec_pause_resume_button);
        mRecCompleteButton = mRootView.findViewById(R.id.edit_video_rec_complete_button);
        mRecResetButton = mRootView.findViewById(R.id.edit_video_rec_reset_button);

        // ボタン領域の幅を最大360dpに制限して中央寄せにする
        final int setButtonAreaMaxWidth = (int)(360 * displayMetrics.density);
        // Example: at density 2.0 the cap is 720 px, so on a 1080 px wide screen the bar becomes
        // 720 px and centered. Screens 720 px or narrower keep it full width.
        if (displayMetrics.widthPixels > setButtonAreaMaxWidth) {
            final View buttonArea = mRootView.findViewById(R.id.edit_video_bottom_buttons);
            // Only a bar declared MATCH_PARENT is narrowed; a fixed width from the layout is left
            // alone.
            if (buttonArea.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)buttonArea.getLayoutParams();
                layoutParams.width = setButtonAreaMaxWidth;
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        }

        // In one-stream mode the bar is made invisible and shrunk to 1x1 px instead of GONE, so it
        // stays in the layout while taking almost no space.
        if (getArguments().getBoolean(EXTRA_IS_ONE_STREAM, false)) {
            mRootView.findViewById(R.id.edit_video_bottom_buttons).setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams params = mRootView.findViewById(R.id.edit_video_bottom_buttons).getLayoutParams();
            params.height = 1;
            params.width = 1;
        } else {
            mRootView.findViewById(R.id.edit_video_bottom_buttons).setVisibility(View.VISIBLE);
        }

        mWrapperView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Any press on the wrapper hides the panel. Returning true consumes every touch
                // event, so none reaches the views beneath.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hide();
                }

                return true;
            }
        });
        mCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mInteractionListener.onComplete();
            }
        });

        // A missing path argument passes null to the slider.
        mVideoRangeSliderView.setVideo(getArguments().getString(EXTRA_VIDEO_PATH));
        mVideoRangeSliderView.setOnMoveListener(mSliderMoveListener);

        mVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mInteractionListener.onRecVoice();
            }
        });
        mMovieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mInteractionListener.onRecMovie();
            }
        });
        mRecStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mInteractionListener.onRecStop();
            }
        });
        // タグで一時停止/再開のどちらの状態かを判別する
        mRecPauseResumeButton.setTag(Integer.valueOf(R.drawable.edit_video_mic_pause));
        mRecPauseResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The tag always holds the default drawable ids, never the palette ids, so this
                // check works even when custom icons are in use.
                final int tag = (Integer)mRecPauseResumeButton.getTag();
                if (tag == R.drawable.edit_video_mic_pause) {
                    mInteractionListener.onRecPause();
                } else {
                    mInteractionListener.onRecResume();
                }
            }
        });
        mRecCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mInteractionListener.onRecComplete();
            }
        });
        mRecResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mInteractionListener.onRecReset();
            }
        });

        mHandler = new Handler();

        return mRootView;
    }

    /**
     * For each optional my_openrec_edit_video_* drawable the app defines, this replaces the
     * matching icon; otherwise the layout default stays. The mic_go and mic_pause overrides are
     * also stored in the icon id fields, so later pause/resume switches keep using them. The ok
     * drawable is applied to two different image views.
     */
    private void applyPalette() {
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_ok", "drawable") == true) {
            final ImageView bu_check_comp_iv = (ImageView)mRootView.findViewById(R.id.bu_check_comp_iv);
            bu_check_comp_iv.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_ok", "drawable")));
        }

        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_mic_go", "drawable") == true) {
            final ImageView edit_video_mic_go_iv = (ImageView)mRootView.findViewById(R.id.edit_video_mic_go_iv);
            mRecResumeIconId = FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_mic_go", "drawable");
            edit_video_mic_go_iv.setImageDrawable(getResources().getDrawable(mRecResumeIconId));
        }

        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_camera_go", "drawable") == true) {
            final ImageView edit_video_camera_go_iv = (ImageView)mRootView.findViewById(R.id.edit_video_camera_go_iv);
            edit_video_camera_go_iv.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_camera_go", "drawable")));
        }

        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_popup_cancel", "drawable") == true) {
            final ImageView edit_video_icon_popup_cancel_iv = (ImageView)mRootView.findViewById(R.id.edit_video_icon_popup_cancel_iv);
            edit_video_icon_popup_cancel_iv.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_popup_cancel", "drawable")));
        }

        // This sets only the initial image; later switches use mRecPauseIconId and
        // mRecResumeIconId instead.
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_pause", "drawable") == true) {
            final ImageView edit_video_rec_pause_resume_button_image = (ImageView)mRootView.findViewById(R.id.edit_video_rec_pause_resume_button_image);
            edit_video_rec_pause_resume_button_image.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_pause", "drawable")));
        }

        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_ok", "drawable") == true) {
            final ImageView bu_check_iv = (ImageView)mRootView.findViewById(R.id.bu_check_iv);
            bu_check_iv.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_ok", "drawable")));
        }

        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_mic_back", "drawable") == true) {
            final ImageView edit_video_mic_back_iv = (ImageView)mRootView.findViewById(R.id.edit_video_mic_back_iv);
            edit_video_mic_back_iv.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_mic_back", "drawable")));
        }

        // No view changes here; the id takes effect the next time resumeRec runs.
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_edit_video_mic_pause", "drawable") == true) {
            mRecPauseIconId = FileUtils.getResourceId(getActivity(), "my_openrec_edit_video_mic_pause", "drawable");
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // After super.onAttach, getActivity() returns the same activity passed in. Both casts
            // share one catch, which wraps the failure in a RuntimeException.
            mSliderMoveListener = (VideoRangeSliderView.OnMoveListener)getActivity();
            mInteractionListener = (OnFragmentInteractionListener)getActivity();
        } catch (ClassCastException e) {
            throw new RuntimeException(activity.toString() + " must implement VideoRangeSliderView.OnMoveListener", e);
        }
    }

    @Override
    public void onDetach() {
        // Clears both references so the fragment holds no activity after it is detached.
        super.onDetach();
        mSliderMoveListener = null;
        mInteractionListener = null;
    }

    /**
     * Updates the view directly, unlike notifyVideoPosition, so it has to be called on the main
     * thread.
     */
    public void setTimeText(final String timeText) {
        mTimeTextView.setText(timeText);
    }

    /**
     * Posting through the main-thread Handler lets playback position updates come from any thread.
     */
    public void notifyVideoPosition(final int msec) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mVideoRangeSliderView.setSeek(msec);
            }
        });
    }

    /**
     * The result depends entirely on the slider's own draggable state.
     */
    public boolean isTrimmed() {
        return !mVideoRangeSliderView.isDraggableSlier();
    }

    public boolean isShow() {
        return mWrapperView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        mWrapperView.setVisibility(View.VISIBLE);
        mVideoRangeSliderView.setVisibility(View.VISIBLE);
    }

    /**
     * The activity is told before the views are hidden; a press on the wrapper also comes here.
     */
    public void hide() {
        mInteractionListener.onHide();
        mWrapperView.setVisibility(View.GONE);
        mVideoRangeSliderView.setVisibility(View.GONE);
    }

    /**
     * The null check lets callers use this before the view has been created.
     */
    public void changeRecording(final boolean recording) {
        if (mVideoRangeSliderView != null) {
            mVideoRangeSliderView.changeRecording(recording);
        }
    }

    /**
     * PRE_RECORDING frees trimming and seeking, shows the pre-recording buttons and the complete
     * button, and resets the pause/resume button. RECORDING locks trim and seek, shows the
     * recording controls and hides complete. RECORD_COMPLETE keeps both locked, shows the
     * completion controls and shows complete again.
     */
    public void changeState(final Status status) {
        switch (status) {
        case PRE_RECORDING:
            mVideoRangeSliderView.setTrimFix(false);
            mVideoRangeSliderView.setDraggableSeek(true);
            mPreRecLayout.setVisibility(View.VISIBLE);
            mRecordingLayout.setVisibility(View.GONE);
            mRecCompLayout.setVisibility(View.GONE);
            mCompleteButton.setVisibility(View.VISIBLE);
            // Resets the button so that a new recording starts out offering pause.
            resumeRec();
            break;
        case RECORDING:
            mVideoRangeSliderView.setTrimFix(true);
            mVideoRangeSliderView.setDraggableSeek(false);
            mPreRecLayout.setVisibility(View.GONE);
            mRecordingLayout.setVisibility(View.VISIBLE);
            mRecCompLayout.setVisibility(View.GONE);
            mCompleteButton.setVisibility(View.GONE);
            break;
        case RECORD_COMPLETE:
            mVideoRangeSliderView.setTrimFix(true);
            mVideoRangeSliderView.setDraggableSeek(false);
            mPreRecLayout.setVisibility(View.GONE);
            mRecordingLayout.setVisibility(View.GONE);
            mRecCompLayout.setVisibility(View.VISIBLE);
            mCompleteButton.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Delegates to the slider, which tracks its own changes.
     */
    public boolean isSliderChanged() {
        return mVideoRangeSliderView.isChanged();
    }

    /**
     * Hands the edit model to the slider so it can position itself from it.
     */
    public void preparePosition(final MovieEditModel movieEditModel) {
        mVideoRangeSliderView.setMovieEditModel(movieEditModel);
    }

    /**
     * Only switches the button to its resume form, with the resume icon, resume text and the
     * mic_go tag, so the next click sends onRecResume; no listener is called here.
     */
    public void pauseRec() {
        final ImageView image = (ImageView)mRootView.findViewById(R.id.edit_video_rec_pause_resume_button_image);
        final TextView text = (TextView)mRootView.findViewById(R.id.edit_video_rec_pause_resume_button_text);
        image.setImageResource(mRecResumeIconId);
        text.setText("実況再開");
        mRecPauseResumeButton.setTag(Integer.valueOf(R.drawable.edit_video_mic_go));
    }

    /**
     * The reverse of pauseRec: pause icon, stop text and the mic_pause tag, so the next click
     * sends onRecPause.
     */
    public void resumeRec() {
        final ImageView image = (ImageView)mRootView.findViewById(R.id.edit_video_rec_pause_resume_button_image);
        final TextView text = (TextView)mRootView.findViewById(R.id.edit_video_rec_pause_resume_button_text);
        image.setImageResource(mRecPauseIconId);
        text.setText("実況停止");
        mRecPauseResumeButton.setTag(Integer.valueOf(R.drawable.edit_video_mic_pause));
    }
}
