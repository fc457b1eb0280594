/*
 * Plays a main video in a square area beside a second stream (a face-camera video, or a voice
 * track with the user icon shown), keeping both at the same millisecond position, and lets the
 * user zoom the main video to full screen with a button or by turning the device. The controller
 * widget calls back here to start, stop, seek and zoom. onCreateView reads the MovieDetail from
 * the arguments, and onResume rebuilds both VideoViews and sets their URIs through initMovie. Each
 * prepared listener then seeks to mProgress, and the seek-complete listeners decide when each
 * player runs. mProgress is the shared position: stopMovie, seek-bar drags and restored state all
 * write it. The arguments bundle also holds the starting Cool flag and the views-count flag, which
 * the host reads back.
 */
package jp.co.dalrizo.openrec.ui;

import static jp.co.dalrizo.openrec.util.LogUtils.LOGD;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.entity.Spam;
import jp.co.dalrizo.openrec.model.MovieDetail;
import jp.co.dalrizo.openrec.network.ErrorResponseException;
import jp.co.dalrizo.openrec.ui.widget.VideoControllerView;
import jp.co.dalrizo.openrec.ui.widget.VideoControllerView.StartStopState;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.LruCacheSample;

/**
 * The controller widget drives this fragment through OnControlListener, and this fragment answers
 * the controller's position, duration and zoom queries.
 */
public class PlayVideoFragment extends Fragment implements VideoControllerView.OnControlListener {

	private static final String TAG = PlayVideoFragment.class.getName();

	/**
	 * Bundle key under which onSaveInstanceState stores mProgress, so a recreated fragment seeks
	 * back to the same millisecond.
	 */
	private static final String STATE_CURRENT_POSITION = "current_position";

	private static final String EXTRA_MOVIE = "movie_detail";

	/**
	 * Argument key for whether the movie had Cool when the view was first created; getExistsCool
	 * compares the current state against it.
	 */
	private static final String START_EXISTS_COOL = "start_exists_cool";

	/**
	 * Argument key set to true once the views-count request returns a movie.
	 */
	private static final String CHANGE_VIEWS_COUNT = "change_views_count";

	/**
	 * Replaced whenever a listener posts a newer MovieDetail; the copy in the arguments keeps the
	 * original.
	 */
	private transient MovieDetail mMovie;
	private FrameLayout mVideoLayout = null;
	private FrameLayout mUserVideoLayout = null;
	private NetworkImageView mUserImageView = null;
	private VideoControllerView mVideoControllerView = null;
	private MovieInfoFragment mMovieInfoFragment = null;

	private VideoView mVideoView = null;
	private VideoView mUserVideoView = null;
	private ImageLoader mImageLoader = null;

	/**
	 * Target position in milliseconds for both players when they are prepared, restarted or
	 * resumed.
	 */
	private int mProgress = 0;
	/**
	 * X position of the face-camera layout saved before zoomInVideo moves it off screen; 0 means
	 * nothing has been saved.
	 */
	private float mUserVideoLayoutPosX = 0;
	/**
	 * Set once updateVideoViewSize has sized the main view. It stops later size callbacks from
	 * resizing again, and it gates canZoom and the orientation sensor.
	 */
	private boolean mIsActiveVideo = false;
	private boolean mIsActiveUserVideo = false;
	/**
	 * Each player sets its own flag when its seek finishes. The user video starts only once both
	 * flags are true, whichever seek ends last.
	 */
	private boolean mVideoSeekCompleted = false;
	private boolean mUserVideoSeekCompleted = false;
	/**
	 * Each error listener reloads its stream at most once per initMovie, and these flags record
	 * that the reload has happened.
	 */
	private boolean mVideoErrorReloaded = false;
	private boolean mUserVideoErrorReloaded = false;

	private OrientationEventListener mOrientationEventListener = null;

	/**
	 * Records that the last rotation came from the zoom button, so sensor readings do not undo it
	 * until the device reaches the matching posture; the sensor branches clear it again.
	 */
	private boolean mZoomedInFromButton = false;
	private boolean mZoomedOutFromButton = false;

	/**
	 * Set on completion; startMovie then calls initMovie to reload both URIs before seeking.
	 */
	private boolean mIsVideoCompleted = false;

	/**
	 * The VideoViews are added to mVideoLayout after the controller, in onResume, so each layout
	 * pass brings the controller back above them; onResume registers this listener and onPause
	 * removes it.
	 */
	ViewTreeObserver.OnGlobalLayoutListener mVideoLayoutOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
	{
		@TargetApi(16)
		@Override
		public void onGlobalLayout() {
			mVideoLayout.bringChildToFront(mVideoControllerView);
		}
	};

	/**
	 * Prepares the second stream. It installs size and seek listeners, then parks the player at
	 * mProgress so it can start in step with the main video.
	 */
	MediaPlayer.OnPreparedListener mUserVideoPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(final MediaPlayer mp) {
			LOGD(TAG, "onPrepared UserVideoView");
			mp.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					LOGD(TAG, "UserVideo onVideoSizeChanged pos: " + mp.getCurrentPosition() + ", " + width + ":" + height);
					// Sizes the view only once per createUserVideoView, because updateUserViewSize
					// sets mIsActiveUserVideo.
					if (!mIsActiveUserVideo) {
						updateUserViewSize();
					}

				}
			});

			mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

				@Override
				public void onSeekComplete(MediaPlayer mp) {
					LOGD(TAG, "User video seek complete: " + mp.getCurrentPosition());
					mUserVideoSeekCompleted = true;

					// The main video finished seeking first, so the user video starts now. It
					// keeps running only while the controller's button state is PAUSE; otherwise
					// it is paused again at the new position.
					if (mVideoSeekCompleted) {
						mUserVideoView.start();
						if (mVideoControllerView.getCurrentButtonState() != StartStopState.PAUSE) {
							mUserVideoView.pause();
						}
					}
				}
			});

			// Start followed by pause leaves the player paused before the seek. Clearing the flag
			// makes the seek-complete listener above decide whether the stream runs.
			mUserVideoView.start();
			mUserVideoView.pause();
			mUserVideoSeekCompleted = false;
			mUserVideoView.seekTo(mProgress);
		}
	};

	MediaPlayer.OnErrorListener mUserVideoErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// A died server or an unknown error resets the player; an unknown error with an IO
			// extra stops there. Every other path reloads the face URI and listeners so the player
			// prepares again, once per load; a repeated error ends playback with an error.
			if (mUserVideoErrorReloaded) {
				return false;
			}
			mUserVideoErrorReloaded = true;
			if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
				LOGD(TAG, "UserVideo:MediaPlayer.MEDIA_ERROR_SERVER_DIED");
				mp.reset();
			} else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				LOGD(TAG, "UserVideo:MediaPlayer.MEDIA_ERROR_UNKNOWN");
				mp.reset();

				if (extra == MediaPlayer.MEDIA_ERROR_IO) {
					return true;
				}
			}

			mUserVideoView.setVideoURI(Uri.parse(!TextUtils.isEmpty(mMovie.getFacecamUrl()) ? mMovie.getFacecamUrl() : mMovie.getVoiceUrl()));
			mUserVideoView.setOnErrorListener(mUserVideoErrorListener);
			mUserVideoView.setOnPreparedListener(mUserVideoPreparedListener);
			return true;
		}
	};

	/**
	 * Prepares the main stream, reports its duration to the controller, and parks it at mProgress
	 * the same way the user stream is parked.
	 */
	MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(final MediaPlayer mp) {
			LOGD(TAG, "onPrepared VideoView");
			mVideoControllerView.setTotalTime(mp.getDuration());
			mVideoControllerView.setCurrentTime(mp.getCurrentPosition(), false);

			mp.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					LOGD(TAG, "onVideoSizeChanged pos: " + mp.getCurrentPosition() + ", " + width + ":" + height);
					if (!mIsActiveVideo) {
						updateVideoViewSize(width, height);
					}
				}
			});

			mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

				@Override
				public void onSeekComplete(MediaPlayer mp) {
					LOGD(TAG, "Video seek complete: " + mp.getCurrentPosition());
					mVideoSeekCompleted = true;

					// Same start rule as the user listener: the user video runs only when both
					// seeks are done and the button state is PAUSE.
					if (mUserVideoSeekCompleted) {
						mUserVideoView.start();
						if (mVideoControllerView.getCurrentButtonState() != StartStopState.PAUSE) {
							mUserVideoView.pause();
						}
					}
					// The main video does not wait for the user stream. It starts, or stays
					// paused, as soon as its own seek ends, and the loading indicator hides here.
					mVideoView.start();
					if (mVideoControllerView.getCurrentButtonState() != StartStopState.PAUSE) {
						mVideoView.pause();
					}

					mVideoControllerView.setCurrentTime(mp.getCurrentPosition(), false);
					mVideoControllerView.hideLoading();
				}
			});

			// Main video volume is set to 0.2 on both channels each time it is prepared.
			mp.setVolume(0.2F, 0.2F);
			mVideoView.start();
			mVideoView.pause();
			mVideoSeekCompleted = false;
			mVideoView.seekTo(mProgress);
		}
	};

	/**
	 * On completion the fragment pauses and saves the position through stopMovie, then marks the
	 * movie ended so the next start reloads the URIs.
	 */
	MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			LOGD(TAG, "onCompletion");
			stopMovie();
			mIsVideoCompleted = true;
			mVideoControllerView.setEnded();
		}
	};

	MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// On a second error the loading indicator is hidden and false hands the error back to
			// VideoView's default handling.
			if (mVideoErrorReloaded) {
				mVideoControllerView.hideLoading();
				return false;
			}
			mVideoErrorReloaded = true;
			// A server-died error, or an unknown error without an IO extra, resets the player and
			// then falls through to reload. An unknown error with an IO extra stops after the
			// reset.
			if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
				LOGD(TAG, "GameVideo:MediaPlayer.MEDIA_ERROR_SERVER_DIED");
				mp.reset();
			} else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				LOGD(TAG, "GameVideo:MediaPlayer.MEDIA_ERROR_UNKNOWN");
				mp.reset();

				if (extra == MediaPlayer.MEDIA_ERROR_IO) {
					return true;
				}
			}

			// Setting the URI again makes VideoView open the stream anew. Re-attaching the
			// listeners makes the prepared listener seek back to mProgress.
			mVideoView.setVideoURI(Uri.parse(mMovie.getUrl()));
			mVideoView.setOnErrorListener(mErrorListener);
			mVideoView.setOnCompletionListener(mCompletionListener);
			mVideoView.setOnPreparedListener(mPreparedListener);
			return true;
		}
	};

	/**
	 * コンストラクタ
	 */
	public PlayVideoFragment() {
	}

	/**
	 * このFragmentのインスタンスを取得します
	 * @param movie
	 * @return PlayVideoFragment
	 */
	public static PlayVideoFragment newInstance(MovieDetail movie) {
		// The movie travels as a serializable argument. onCreateView reads it back and uses it at
		// once, so the argument must be present.
		final PlayVideoFragment fragment = new PlayVideoFragment();

		Bundle arg = new Bundle();
		arg.putSerializable(EXTRA_MOVIE, movie);
		fragment.setArguments(arg);

		return fragment;
	}

	/**
	 * Reads the movie from the arguments, not from mMovie, so it works before onCreateView. It
	 * returns null when the arguments or the movie are missing.
	 */
	public String getMovieId() {
		String ret = null;

		final Bundle arg = getArguments();

		if (arg != null) {
			final MovieDetail movie = (MovieDetail) arg.getSerializable(EXTRA_MOVIE);
			if (movie != null) {
			    ret = movie.getMovieId();
			}
		}

		return ret;
	}

	/**
	 * 開始時からのCool状態の変化を取得します
	 * @return 1: Coolあり 0: Coolなし -1: 変化なし
	 */
	public int getExistsCool() {
		// Needs mMovie, so it is valid only after onCreateView. The start flag defaults to the
		// current state, so an unrecorded start yields -1. Example: Cool was false at start and is
		// true now, so the result is 1.
		int ret = -1;

		Bundle arg = getArguments();
		if (arg == null) {
			return ret;
		}

		boolean exists = MovieDetail.existsCool(getActivity(), mMovie.getMovieId());
		boolean startExists = arg.getBoolean(START_EXISTS_COOL, exists);

		if (exists != startExists) {
			// 開始時から状態が変わっている場合
			ret = (exists) ? 1 : 0;
		}
		return ret;
	}

	/**
	 * 再生回数が変更されたかを返します
	 * @return true: 変更された false: 変更されていない
	 */
	public boolean isChangeViewsCount() {
		// True only after mAddViewsCountListener has posted a movie.
		boolean ret = false;

		Bundle arg = getArguments();
		if (arg != null) {
			ret = arg.getBoolean(CHANGE_VIEWS_COUNT, false);
		}

		return ret;
	}

	public void onShowCommentFragment() {
		// The overridden disable also forces portrait, so opening comments leaves full screen.
		mOrientationEventListener.disable();
	}

	public void onCloseCommentFragment(final boolean isDeleteComment) {
		// The list is refreshed after a comment was deleted and updated otherwise.
		mOrientationEventListener.enable();
		if (mMovieInfoFragment != null) {
			if (isDeleteComment) {
				mMovieInfoFragment.refreshCommentList();
			} else {
				mMovieInfoFragment.updateCommentList();
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOGD(TAG, "onCreateView");

		Bundle arg = getArguments();
		mMovie = (MovieDetail) arg.getSerializable(EXTRA_MOVIE);
		final Activity activity = getActivity();
		mImageLoader = new ImageLoader(Volley.newRequestQueue(activity), new LruCacheSample());

		// Readings are in degrees, and the sensor acts only for landscape movies after the main
		// view is sized. Within 20 degrees of upright the screen goes portrait; 70 to 110 gives
		// reverse landscape; 250 to 290 gives landscape. Example: 90 gives reverse landscape,
		// while 45 or 180 changes nothing.
		mOrientationEventListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {
				Activity activity = getActivity();

				// Before the main video is sized, the activity is gone or the device lies flat,
				// the reading is ignored.
				if (!mIsActiveVideo || activity == null || orientation == ORIENTATION_UNKNOWN) {
					return;
				}

				if (20 < orientation && orientation < 340) {
					if ((70 <= orientation && orientation <= 110)) {
						if (!isVideoPortrait() && !mZoomedOutFromButton) {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							mZoomedInFromButton = false;
							mVideoControllerView.setZoomButtonState(true);
						}
					} else {
						if (orientation <= 290 && orientation >= 250
								&& !isVideoPortrait() && !mZoomedOutFromButton) {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							mZoomedInFromButton = false;
							mVideoControllerView.setZoomButtonState(true);
						}
					}
				} else if (!isVideoPortrait() && !mZoomedInFromButton) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mZoomedOutFromButton = false;
					mVideoControllerView.setZoomButtonState(false);
				}
			}

			// Besides stopping the sensor, disabling forces portrait when the current
			// configuration is not portrait. Exceptions, such as getActivity returning null after
			// detach, are swallowed.
			@Override
			public void disable() {
				super.disable();

				try {
					final int orientation = getResources().getConfiguration().orientation;
					if (orientation != Configuration.ORIENTATION_PORTRAIT) {
						getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				} catch (Exception e) {
				}
			}

		};

		// Records the Cool state at first display, so getExistsCool can report a change when the
		// fragment closes.
		boolean exists = MovieDetail.existsCool(activity, mMovie.getMovieId());
		arg.putBoolean(START_EXISTS_COOL, exists);

		View view = inflater.inflate(R.layout.fragment_play_video, null);

		mVideoLayout = (FrameLayout) view.findViewById(R.id.play_video_fragment_video_layout);
		mUserVideoLayout = (FrameLayout) view.findViewById(R.id.play_video_fragment_user_video_layout);
		mUserImageView = (NetworkImageView) view.findViewById(R.id.play_video_fragment_user_image_view);
		mVideoControllerView = (VideoControllerView) view.findViewById(R.id.play_video_fragment_video_controller_view);

		mMovieInfoFragment = MovieInfoFragment.newInstance();
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.play_video_fragment_video_detail_layout, mMovieInfoFragment);
		transaction.commitAllowingStateLoss();

		// Makes the video area a square as wide as the screen; for example, a 1080-pixel-wide
		// display gives a 1080 by 1080 area.
		int width = getResources().getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams layoutParams = mVideoLayout.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = width;

		mVideoControllerView.setOnControlListener(this);
		mVideoControllerView.showLoading();

		// A fresh start marks the controller as playing and posts a views count. A restored one
		// starts paused at the saved position in portrait.
		if (savedInstanceState == null) {
			mVideoControllerView.setPlaying(true);

			MovieDetail.addViewsCount(activity, mMovie, mAddViewsCountListener);
		} else {
			mVideoControllerView.setPlaying(false);

            // VideoViewはonResumeで生成されるため、準備完了時のシーク位置として保持する
            int currentPosition = savedInstanceState.getInt(STATE_CURRENT_POSITION);
            mProgress = currentPosition;

            // 縦表示に戻す
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
		}

		// mMovieInfoFragment must already exist here, because setMovie passes the movie to it.
		setMovie();

		mUserImageView.setDefaultImageResId(R.drawable.thum_playvideo_face_01);
        mUserImageView.setImageUrl(mMovie.getUserIcon(), mImageLoader);

		return view;
	}

	/** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves mProgress, which stopMovie refreshes from the main player during onPause.
        outState.putInt(STATE_CURRENT_POSITION, mProgress);
    }

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		LOGD(TAG, "onResume");
		super.onResume();

		// onPause stops playback, so each resume builds new VideoViews. initMovie then sets the
		// URIs, and the prepared listeners seek to mProgress.
		mOrientationEventListener.enable();

		mVideoControllerView.showLoading();

		createVideoView();
		createUserVideoView();

		initMovie();

		mVideoLayout.getViewTreeObserver().addOnGlobalLayoutListener(mVideoLayoutOnGlobalLayoutListener);
	}

	/** {@inheritDoc} */
	@Override
	public void onPause() {
		LOGD(TAG, "onPause");
		super.onPause();

		mOrientationEventListener.disable();

		stopMovie();
		mVideoControllerView.show();

		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// removeGlobalOnLayoutListener is the pre-API-16 name of the same removal.
				mVideoLayout.getViewTreeObserver().removeGlobalOnLayoutListener(mVideoLayoutOnGlobalLayoutListener);
			} else {
				mVideoLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mVideoLayoutOnGlobalLayoutListener);
			}
		} catch (Exception e) {
			// リスナーの解除に失敗しても処理を続ける
		}

		// Ends both players; onResume replaces the views rather than reusing them.
		mVideoView.stopPlayback();
		mUserVideoView.stopPlayback();
	}


	@Override
	public void onConfigurationChanged(Configuration configuration) {
		// Landscape zooms a landscape movie to full screen and portrait restores it; portrait
		// movies change size only through the zoom button.
		super.onConfigurationChanged(configuration);

		final Activity activity = getActivity();

		if (activity != null) {

			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				LOGD(TAG, "onConfigurationChanged ORIENTATION_LANDSCAPE");
				if (!isVideoPortrait()) {
					zoomInVideo();
				}
			} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				LOGD(TAG, "onConfigurationChanged ORIENTATION_PORTRAIT");
				if (!isVideoPortrait()) {
					zoomOutVideo();
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		LOGD(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Decides from the movie's width and height when they differ; for example, 720 by 1280 is
	 * portrait. Otherwise it uses the orientation field, where 1 is portrait and 2 is landscape,
	 * and falls back to comparing the main view's on-screen size.
	 */
	private boolean isVideoPortrait() {
		boolean ret = false;
		Integer movieWidth = mMovie.getWidth();
		Integer movieHeight = mMovie.getHeight();
		if (movieWidth != null) {
			if (movieWidth > movieHeight) {
				return ret;
			} else if (movieWidth < movieHeight) {
				return true;
			}
		}

		int orientation = mMovie.getOrientation();

		switch (orientation) {
		case 1:
			ret = true;
			break;
		case 2:
			break;
		default:
			if (mVideoView.getWidth() < mVideoView.getHeight()) {
				ret = true;
			}
			break;
		}

		return ret;
	}

	/**
	 * A square frame counts as portrait.
	 */
	private boolean isVideoPortrait(int width, int height) {
		return width <= height ? true : false;
	}

	private void updateVideoViewSize(int width, int height) {
		ViewGroup.LayoutParams videoViewLayoutParams = mVideoView.getLayoutParams();
		ViewGroup.LayoutParams layoutParams = mVideoLayout.getLayoutParams();

		// Fits the frame into the square layout. For a 1080-pixel layout, 720 by 1280 becomes 607
		// by 1080, and 1280 by 720 becomes 1080 by 607.
		if (isVideoPortrait(width, height)) {
			videoViewLayoutParams.height = layoutParams.height;
			videoViewLayoutParams.width = (int) ((float) width * layoutParams.height / height);
			mVideoView.setY(0.5f);
		} else {
			videoViewLayoutParams.width = layoutParams.width;
			videoViewLayoutParams.height = (int) ((float) height * layoutParams.width / width);
			mVideoView.setX(0.5f);
		}

		mVideoLayout.requestLayout();

		// Later size callbacks are ignored from here on, and zoom and the orientation sensor are
		// enabled.
		mIsActiveVideo = true;
		mVideoView.getHolder().setSizeFromLayout();
	}

	/**
	 * Replaces the main view with a new one at the layout's top left, adding it after the
	 * controller; the global layout listener keeps the controller on top.
	 */
	protected void createVideoView() {
		mIsActiveVideo = false;

		if (mVideoView != null) {
			mVideoLayout.removeView(mVideoView);
		}

		mVideoView = new VideoView(getActivity());
		mVideoView.setOnCompletionListener(mCompletionListener);
		mVideoView.setOnPreparedListener(mPreparedListener);
		mVideoView.setOnErrorListener(mErrorListener);

		FrameLayout.LayoutParams videoViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		videoViewLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		mVideoLayout.addView(mVideoView, videoViewLayoutParams);
	}

	protected void createUserVideoView() {
		mIsActiveUserVideo = false;

		if (mUserVideoView != null) {
			mUserVideoLayout.removeView(mUserVideoView);
		}

		// Unlike the main view, the user view is centred in its layout and has no completion
		// listener.
		mUserVideoView = new VideoView(getActivity());
		mUserVideoView.setOnPreparedListener(mUserVideoPreparedListener);
		mUserVideoView.setOnErrorListener(mUserVideoErrorListener);

		FrameLayout.LayoutParams userVideoViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		userVideoViewLayoutParams.gravity = Gravity.CENTER;
		mUserVideoLayout.addView(mUserVideoView, userVideoViewLayoutParams);
	}

	/**
	 * Scales the user view by its current on-screen size so it covers its layout, cropping the
	 * overflowing side, and centres it.
	 */
	private void updateUserViewSize() {
		ViewGroup.LayoutParams layoutParams = mUserVideoView.getLayoutParams();
		int videoWidth = mUserVideoView.getWidth();
		int videoHeight = mUserVideoView.getHeight();
		int viewWidth = mUserVideoLayout.getWidth();
		int viewHeight = mUserVideoLayout.getHeight();
		float videoRatio = (float) videoWidth / videoHeight;
		float viewRatio = (float) viewWidth / viewHeight;
		// Example: for a 200 by 200 layout and a 320 by 240 view, the wider ratio takes the height
		// branch, giving 266 by 200 at x = -33.
		if (videoRatio > viewRatio) {
			float ratio = (float) viewHeight / videoHeight;
			layoutParams.width = (int) (videoWidth * ratio);
			layoutParams.height = (int) (videoHeight * ratio);

			int x = (viewWidth - layoutParams.width) / 2;
			mUserVideoView.setX(x);
		} else {
			float ratio = (float) viewWidth / videoWidth;
			layoutParams.width = (int) (videoWidth * ratio);
			layoutParams.height = (int) (videoHeight * ratio);

			int y = (viewHeight - layoutParams.height) / 2;
			mUserVideoView.setY(y);
		}

		mUserVideoView.setLayoutParams(layoutParams);
		mVideoLayout.invalidate();
		mUserVideoLayout.requestLayout();

		mIsActiveUserVideo = true;
		mUserVideoView.getHolder().setSizeFromLayout();
	}

	/**
	 * Resets every seek, error and completion flag before setting the URIs. It must follow
	 * createVideoView and createUserVideoView, since it uses both views.
	 */
	protected void initMovie() {
		mIsVideoCompleted = false;
		mVideoSeekCompleted = false;
		mUserVideoSeekCompleted = false;
		mVideoErrorReloaded = false;
		mUserVideoErrorReloaded = false;
		mVideoView.setVideoURI(Uri.parse(mMovie.getUrl()));

		// A face-camera URL is preferred and shown as video. A voice URL plays with only the user
		// icon visible.
		if (mMovie.getFacecamUrl() != null && !mMovie.getFacecamUrl().equals("")) {
			mUserVideoLayout.setVisibility(View.VISIBLE);
			mUserImageView.setVisibility(View.GONE);
			mUserVideoView.setVideoURI(Uri.parse(mMovie.getFacecamUrl()));
		} else if (mMovie.getVoiceUrl() != null && !mMovie.getVoiceUrl().equals("")) {
			mUserVideoLayout.setVisibility(View.GONE);
			mUserImageView.setVisibility(View.VISIBLE);
			mUserVideoView.setVideoURI(Uri.parse(mMovie.getVoiceUrl()));
		} else {
			// With no second stream the user side counts as ready, so canZoom depends only on the
			// main video.
			mIsActiveUserVideo = true;
			mUserVideoLayout.setVisibility(View.GONE);
			mUserImageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onProgressChanged(int progress, boolean fromUser) {
		// Dragging only moves mProgress and the shown time; the players seek when the drag ends.
		if (fromUser) {
			mProgress = progress;
			mVideoControllerView.setCurrentTime(progress, true);
		}
	}

	@Override
	public boolean canZoom() {
		// Zoom is allowed only after the main view is sized and the user side is sized or absent.
		return (mIsActiveVideo && mIsActiveUserVideo) ? true : false;
	}

	/** {@inheritDoc} */
	@Override
	public void onZoom(boolean isZoom) {
		// Landscape movies zoom by rotating the activity and leave resizing to
		// onConfigurationChanged. Portrait movies resize in place without rotating.
		if (canZoom()) {
			Activity activity = getActivity();

			if (activity != null) {

				int requestOrientation = activity.getRequestedOrientation();

				if (isZoom) {
					if (!isVideoPortrait()) {
						// The button flag stops the sensor from rotating back to portrait until
						// the device itself is held in landscape.
						ActivityRotationUtil.setRotation(activity);
						if (requestOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
								|| requestOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
						mZoomedInFromButton = true;
					} else {
						zoomInVideo();
					}
				} else {
					// Zooming out a landscape movie requests portrait, and the button flag keeps
					// the sensor from returning to landscape.
					if (!isVideoPortrait()) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mZoomedOutFromButton = true;
					} else {
						zoomOutVideo();
					}
				}
			}
		}

	}

	/** {@inheritDoc} */
	@Override
	public void onClose() {
		// Closing is handled as the activity's back press, which does nothing once the fragment is
		// detached.
		backPressed();
	}

	/** {@inheritDoc} */
	@Override
	public int getCurrentPosition() {
		// Position, play state and duration come from the main player only.
		return mVideoView.getCurrentPosition();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isPlaying() {
		return mVideoView.isPlaying();
	}

	/** {@inheritDoc} */
	@Override
	public int getDuration() {
		return mVideoView.getDuration();
	}

	private void zoomInVideo() {
		ViewGroup.LayoutParams videoLayoutLayoutParams = mVideoLayout.getLayoutParams();
		ViewGroup.LayoutParams videoViewLayoutParams = mVideoView.getLayoutParams();
		// Sizes are stored in the view tags only when the tags are empty, so a second zoom-in
		// never records MATCH_PARENT as the size to restore.
		if (mVideoLayout.getTag() == null) {
			Point sizePoint = new Point();
			sizePoint.x = videoLayoutLayoutParams.width;
			sizePoint.y = videoLayoutLayoutParams.height;
			mVideoLayout.setTag(sizePoint);
		}

		if (mVideoView.getTag() == null) {
			Point sizePoint = new Point();
			sizePoint.x = videoViewLayoutParams.width;
			sizePoint.y = videoViewLayoutParams.height;
			mVideoView.setTag(sizePoint);
		}

		// The face-camera layout moves off screen instead of being hidden, and its tag tells
		// zoomOutVideo to bring it back.
		if (mUserVideoLayout.getVisibility() == View.VISIBLE) {
			if (mUserVideoLayoutPosX == 0) {
				mUserVideoLayoutPosX = mUserVideoLayout.getX();
			}
			mUserVideoLayout.setX(-5000);
			mUserVideoLayout.setTag(0);
		}

		if (mUserImageView.getVisibility() == View.VISIBLE) {
			mUserImageView.setTag(0);
			mUserImageView.setVisibility(View.INVISIBLE);
		}

		// Both the layout and the video fill the parent while zoomed. setSizeFromLayout lets the
		// surface follow the new parameters.
		videoLayoutLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		videoLayoutLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

		mVideoView.setX(0);
		mVideoView.setY(0);
		videoViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		videoViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

		getView().requestLayout();
		mVideoLayout.requestLayout();

		// The controller is shown, and postHide is called so it can hide again later.
		mVideoView.getHolder().setSizeFromLayout();

		mVideoControllerView.show();
		mVideoControllerView.postHide();
	}

	private void zoomOutVideo() {
		// Restores the square size saved by zoomInVideo; with no saved size the layout keeps its
		// current parameters.
		Point sizePoint = (Point) mVideoLayout.getTag();
		if (sizePoint != null) {
			ViewGroup.LayoutParams layoutParams = mVideoLayout.getLayoutParams();
			layoutParams.width = sizePoint.x;
			layoutParams.height = sizePoint.y;
			mVideoLayout.setTag(null);
		}

		if (isVideoPortrait()) {
			mVideoView.setY(0.5f);
		} else {
			mVideoView.setX(0.5f);
		}

		sizePoint = (Point) mVideoView.getTag();
		if (sizePoint != null) {
			ViewGroup.LayoutParams layoutParams = mVideoView.getLayoutParams();
			layoutParams.width = sizePoint.x;
			layoutParams.height = sizePoint.y;
			mVideoLayout.setTag(null);
		}

		if (mUserImageView.getTag() != null) {
			mUserImageView.setTag(null);
			mUserImageView.setVisibility(View.VISIBLE);
		}

		// The face-camera layout is moved back in a one-shot pre-draw listener, which runs after
		// layout and removes itself; the saved X is then cleared.
		getView().requestLayout();
		mVideoLayout.requestLayout();

		getView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				if (mUserVideoLayout.getTag() != null) {
					if (mUserVideoLayoutPosX != 0) {
						mUserVideoLayout.setX(mUserVideoLayoutPosX);
					}
					mUserVideoLayoutPosX = 0;
					mUserVideoLayout.setTag(null);

					mUserVideoLayout.setVisibility(View.VISIBLE);
				}

				getView().getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});

		mVideoView.getHolder().setSizeFromLayout();

		mVideoControllerView.show();
		mVideoControllerView.postHide();
	}

	/** {@inheritDoc} */
	@Override
	public void onStopTrackingTouch(int progress) {
		// Releasing the seek bar restarts both players from the released position.
		mVideoControllerView.showLoading();
		startMovie(progress);
	}

	/** {@inheritDoc} */
	@Override
	public void onStartTrackingTouch() {
		// Both players pause while the user drags.
		mVideoView.pause();
		mUserVideoView.pause();
	}

	protected void startMovie(final int progress) {

		LOGD(TAG, "startMovie progress:"+progress);

		// After completion the URIs are reloaded, so preparation seeks to mProgress; otherwise the
		// direct seeks below take effect.
		mProgress = progress;
		if (mIsVideoCompleted) {
			initMovie();
		}

		// The seek flags are cleared, so the seek-complete listeners start the user video only
		// after both seeks finish.
		mVideoSeekCompleted = false;
		mUserVideoSeekCompleted = false;

		mVideoView.seekTo(progress);
		mUserVideoView.seekTo(progress);

		mVideoControllerView.setCurrentTime(progress, false);
		mVideoControllerView.setPlaying(true);

		LOGD(TAG, "startMovie end currentpos:"+mVideoView.getCurrentPosition());
	}

	protected void stopMovie() {
		LOGD(TAG, "stopMovie");
		// Pauses only players that are running, then captures the main player's position as the
		// resume point.
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
		}

		if (mUserVideoView.isPlaying()) {
			mUserVideoView.pause();
		}

		mVideoControllerView.setPlaying(false);
		mProgress = mVideoView.getCurrentPosition();

		LOGD(TAG, "progress:"+mProgress);
	}

	@Override
	public void onClickStart() {
		// Resumes from the main player's position through the same seek path.
		int progress = mVideoView.getCurrentPosition();

		startMovie(progress);
	}

	@Override
	public void onClickStop() {
		stopMovie();
	}

	@Override
	public void onClickRestart() {
		mVideoControllerView.showLoading();
		// Restart always seeks both players to zero and shows loading until the seek completes.
		mProgress = 0;
		startMovie(0);
	}

	protected void setMovie() {
		// Both the controller and the info fragment receive the current mMovie. Each listener
		// calls this again after replacing the movie.
		mVideoControllerView.setMovie(mMovie, mSpamListener);
		mMovieInfoFragment.setMovie(mMovie, mImageLoader, mChangeCoolListener);
	}

	/** 再生回数加算後のムービー詳細情報を受け取るリスナー. */
	protected MovieDetail.MovieDetailListener mAddViewsCountListener = new MovieDetail.MovieDetailListener() {

		@Override
		public void postObject(MovieDetail obj) {
			// Flags the change in the arguments so isChangeViewsCount can report it, then replaces
			// the movie with the server result. Errors are ignored.
			getArguments().putBoolean(CHANGE_VIEWS_COUNT, true);

			mMovie = obj;
			setMovie();
		}

		@Override
		public void postException(ErrorResponseException e) {
		}
	};

	/** Cool変更後のムービー詳細情報を受け取るリスナー. */
	protected MovieDetail.MovieDetailListener mChangeCoolListener = new MovieDetail.MovieDetailListener() {

		@Override
		public void postObject(MovieDetail obj) {
			// Takes the updated movie and redraws the Cool display; errors leave the current movie
			// unchanged.
			mMovie = obj;

			setMovie();
			mMovieInfoFragment.updateShowCool();
		}

		@Override
		public void postException(ErrorResponseException e) {
		}
	};

	/** スパム報告の結果を受け取るリスナー. */
	protected MovieDetail.SpamListener mSpamListener = new MovieDetail.SpamListener() {

		// Spam report results and errors are ignored.
		@Override
		public void postObject(Spam obj) {
		}

		@Override
		public void postException(ErrorResponseException e) {
		}
	};

	public boolean onBackPressed() {
		return false;
	}

	public void backPressed() {
		// Delegates to the activity's back handling, and does nothing when the fragment is
		// detached.
		Activity activity = getActivity();
		if (activity != null) {
			activity.onBackPressed();
		}
	}

	/** {@inheritDoc} */
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// Opening slides the view up from the bottom and closing slides it back down, each over
		// 250 ms. Other transitions, and a missing resource, use the default animator.
		Animator animator = null;

		try {
			int y = getResources().getDisplayMetrics().heightPixels;

			if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
				if (enter) {
					// Example: on a 1920-pixel-tall screen, translationY goes from 1920 to 0.
					animator = ObjectAnimator.ofFloat(getView(), "translationY", new float[] { y, 0f });
					animator.setDuration(250);
				} else {
					animator = super.onCreateAnimator(transit, enter, nextAnim);
				}
			} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
				if (enter) {
					animator = super.onCreateAnimator(transit, enter, nextAnim);
				} else {
					animator = ObjectAnimator.ofFloat(getView(), "translationY", new float[] { 0f, y });
					animator.setDuration(250);
				}
			} else {
				animator = super.onCreateAnimator(transit, enter, nextAnim);
			}
		} catch (Resources.NotFoundException e) {
			animator = super.onCreateAnimator(transit, enter, nextAnim);
		}

		return animator;
	}
}
