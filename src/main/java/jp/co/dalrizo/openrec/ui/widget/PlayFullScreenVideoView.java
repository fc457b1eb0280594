/*
 * Full-screen player for a main video and an optional second face or voice stream, shown in a
 * small square the user can drag, with the two streams kept in step. playVideo stores the movie
 * state and may ask the listener to rotate the screen. It then rebuilds both video views and loads
 * their sources. When each player is prepared it starts, pauses and seeks to mProgress, and its
 * seek-complete callback sets that stream's seek flag. startCheck, startCheckVideo and
 * startCheckUser start playback only once the main seek is done and, if a second view exists, its
 * seek too. The controller view drives start, stop, seek, restart and close through one listener.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.ui.TabWebFragment;
import jp.co.dalrizo.openrec.util.LogUtils;

public class PlayFullScreenVideoView extends RelativeLayout{
	private final static String TAG = PlayFullScreenVideoView.class.getName();
	/**
	 * Implemented by the host; getOrientation and requestOrientation let requestOrientation()
	 * match the screen to the video's shape, and onClose is reached from the back key or the
	 * controller.
	 */
	public interface Listener{
		void onClose();
		int getOrientation();
		void requestOrientation(int orientation);
	}

	private String mVideoUrl = null;
	private String mFaceUrl = null;
	private String mVoiceUrl = null;
	/**
	 * Zero or below means unknown; the prepared listener fills these from the MediaPlayer, but
	 * only while they are still unknown.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private Listener mListener = null;

	private FrameLayout mVideoLayout = null;
	private FrameLayout mUserLayout = null;
	private FullscreenVideoControllerView mControllerView = null;
	private VideoView mVideoView = null;
	private SquareVideoView mUserVideoView = null;
	/**
	 * Playback position in milliseconds: saved by stopMovie, set by seekTo, and used as the seek
	 * target whenever a player is prepared.
	 */
	private int mProgress = 0;
	/**
	 * Set on completion; while it is true, startMovie and seekTo reload the sources through
	 * initMovie before acting.
	 */
	private boolean mVideoCompleted = false;
	/**
	 * Seek flags for the main and second streams; each is cleared before a seek and set when that
	 * seek finishes, gating the start checks.
	 */
	private boolean mVideoSeekCompleted = false;
	private boolean mUserVideoSeekCompleted = false;
	/**
	 * Allows one reload per load in the error listener; initMovie clears it.
	 */
	private boolean mErrorReloaded = false;

	public PlayFullScreenVideoView(Context context) {
		this(context, null);
	}

	public PlayFullScreenVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PlayFullScreenVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private void initialize(Context context){
		LayoutInflater.from(context).inflate(R.layout.view_play_fullscreen_video, this, true);
		setId(R.id.full_screen_video_view);
		mVideoLayout = (FrameLayout)findViewById(R.id.view_play_fullscreen_video_layout);
		mUserLayout = (FrameLayout)findViewById(R.id.view_play_fullscreen_video_user_layout);

		ViewGroup.LayoutParams ulParams = mUserLayout.getLayoutParams();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The square takes a quarter of the shorter display side, e.g. 1080x1920 gives 270x270.
		if(dm.widthPixels <= dm.heightPixels) {
			ulParams.height = dm.widthPixels / 4;
			ulParams.width = dm.widthPixels / 4;
		}else{
			ulParams.height = dm.heightPixels /4;
			ulParams.width = dm.heightPixels /4;
		}
		mUserLayout.setOnTouchListener(new MovingListener(context));

		mControllerView = (FullscreenVideoControllerView)findViewById(R.id.view_play_fullscreen_video_controller);
		mControllerView.setOnControlListener(mVideoControlListener);
		// A press on the video area is passed to the controller's onClick; returning false lets
		// the touch continue to other handlers.
		mVideoLayout.setOnTouchListener(mControllerToucher);
	}

	public void playVideo(TabWebFragment.MovieState movieState, Listener listener){
		mVideoUrl = movieState.videoUrl;
		mFaceUrl = movieState.faceUrl;
		mVoiceUrl = movieState.voiceUrl;
		mVideoWidth = movieState.videoWidth;
		mVideoHeight = movieState.videoHeight;
		mListener = listener;
		mProgress = movieState.videoPosition;
		// Orientation is requested first, and initPlayVideoView must run before initMovie because
		// initMovie uses the freshly built video views.
		requestOrientation();
		initPlayVideoView(movieState.faceWidth, movieState.faceHeight);
		initMovie();
		bringChildToFront(mControllerView);
	}

	private void initMovie(){
		mVideoCompleted = false;
		mVideoSeekCompleted = false;
		mUserVideoSeekCompleted = false;
		mErrorReloaded = false;
		// The play state is only forced on when the controller's state is not 2.
		if(mControllerView.getState() != 2){
			mControllerView.setPlaying(true);
		}
		mControllerView.showLoading();
		// Setting the URI starts an asynchronous prepare that ends in mPreparedListener.
		mVideoView.setVideoURI(Uri.parse(mVideoUrl));
		if(!TextUtils.isEmpty(mFaceUrl)) {
			mUserLayout.setVisibility(View.VISIBLE);
			mUserVideoView.setVideoPath(mFaceUrl);
		}else if(!TextUtils.isEmpty(mVoiceUrl)){
			// A voice-only stream still plays, but in an invisible square, so only its audio comes
			// through.
			mUserLayout.setVisibility(View.INVISIBLE);
			mUserVideoView.setVideoPath(mVoiceUrl);
		}else{
			mUserLayout.setVisibility(View.GONE);
			// With neither URL there is no second view, so every later null check skips it.
			mUserVideoView = null;
		}
	}

	/**
	 * Builds a new VideoView on every call and attaches all three media listeners, after removing
	 * any earlier child.
	 */
	private void initPlayVideoView(int faceWidth, int faceHeight){
		if(mVideoLayout.getChildCount() > 0){
			mVideoLayout.removeAllViews();
		}
		Context context = getContext();
		mVideoView = new VideoView(context);
		mVideoView.setOnCompletionListener(mCompletionListener);
		mVideoView.setOnPreparedListener(mPreparedListener);
		mVideoView.setOnErrorListener(mErrorListener);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		mVideoLayout.addView(mVideoView, params);

		if(mUserLayout.getChildCount() > 0){
			// Reset to transparent here; the second player's prepared listener turns it white.
			mUserLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			mUserLayout.removeAllViews();
		}
		mUserVideoView = null;
		if(!TextUtils.isEmpty(mFaceUrl) || !TextUtils.isEmpty(mVoiceUrl)){
			if(!TextUtils.isEmpty(mFaceUrl)){
				// A face stream uses the given face size when both parts are non-zero, otherwise
				// the square's own size; a voice stream uses the default constructor.
				if(faceWidth != 0 && faceHeight != 0) {
					mUserVideoView = new SquareVideoView(context, faceWidth, faceHeight);
				}else{
					mUserVideoView = new SquareVideoView(context, mUserLayout.getLayoutParams().width, mUserLayout.getLayoutParams().height);
				}
			}else{
				mUserVideoView = new SquareVideoView(context);
			}
			mUserVideoView.setOnPreparedListener(mUserVideoPreparedListener);
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params1.gravity = Gravity.CENTER;
			mUserLayout.addView(mUserVideoView, params1);
			// Keeps the z-order: second stream above the video, controller above both.
			mUserLayout.bringToFront();
			mControllerView.bringToFront();
		}
	}

	private void startMovie(){
		// After completion the sources are reloaded, so playback restarts through the prepare and
		// seek path.
		if(mVideoCompleted){
			initMovie();
		}
		try {
			if (!mVideoView.isPlaying()) {
				mVideoView.start();
			}
			if (mUserVideoView != null && !mUserVideoView.isPlaying()) {
				mUserVideoView.start();
			}
		}catch (Exception e){}
		mControllerView.setCurrentTime(mProgress, false);
		if(mProgress < 0 || mControllerView.getState() != 2) {
			mControllerView.setPlaying(true);
		}
		LogUtils.LOGD(TAG, "startMovie end currentpos:" + mVideoView.getCurrentPosition());
	}

	private void stopMovie(){
		LogUtils.LOGD(TAG, "stopMovie");
		if(mVideoView.isPlaying()){
			mVideoView.pause();
		}
		if(mUserVideoView != null && mUserVideoView.isPlaying()){
			mUserVideoView.pause();
		}
		if(mControllerView.getState() != 2) {
			mControllerView.setPlaying(false);
		}
		// The position saved here is what a later prepare seeks back to.
		mProgress = mVideoView.getCurrentPosition();
		LogUtils.LOGD(TAG, "progress:" + mProgress);
	}

	private void seekTo(int pos){
		LogUtils.LOGD(TAG, "startMovie progress:" + pos);
		mProgress = pos;
		if(mVideoCompleted){
			initMovie();
		}
		// Clearing the flags makes the seek-complete callbacks decide when both streams start
		// again.
		mVideoSeekCompleted = false;
		mVideoView.seekTo(pos);
		if(mUserVideoView != null) {
			mUserVideoSeekCompleted = false;
			mUserVideoView.seekTo(pos);
		}
		mControllerView.setCurrentTime(pos, false);
		// A seek to zero or before always shows the playing state.
		if(pos <= 0 ||  mControllerView.getState() != 2) {
			mControllerView.setPlaying(true);
		}
		LogUtils.LOGD(TAG, "startMovie end currentpos:" + mVideoView.getCurrentPosition());
	}

	/**
	 * Called from onSizeChanged; it starts both streams only when every needed seek is done and
	 * the main video is idle, then pauses them again unless the controller's state is 1.
	 */
	private synchronized void startCheck(){
		if(mVideoSeekCompleted && (mUserVideoView == null || mUserVideoSeekCompleted)){
			if(!mVideoView.isPlaying()){
				// MEMO: 再生側と表情側の準備ができているので再生開始
				mVideoView.start();
				if(mUserVideoView != null){
					mUserVideoView.start();
				}
				// MEMO: ただし再生中でなければ止める
				if(mControllerView.getState() != 1) {
					mVideoView.pause();
					if(mUserVideoView != null) {
						mUserVideoView.pause();
					}
				}
				mControllerView.hideLoading(); // Show 処理中にはしてないが一応Hideしておく
			}
		}
	}

	/**
	 * Sets mProgress to 0 before initMovie, so the reload's prepare also seeks to the start; the
	 * direct seeks here reset both flags.
	 */
	private synchronized void restart(){
		mProgress = 0;
		initMovie();
		mVideoSeekCompleted = false;
		mVideoView.seekTo(0);
		if(mUserVideoView != null) {
			mUserVideoSeekCompleted = false;
			mUserVideoView.seekTo(0);
		}

		mControllerView.setPlaying(true);
		mControllerView.setCurrentTime(0, false);
	}

	/**
	 * Returns true only when a rotation was requested. For example, a landscape screen with a
	 * 720x1280 video asks for portrait; nothing happens without a listener or with unknown sizes.
	 */
	private boolean requestOrientation(){
		boolean isChange = false;
		if(mListener != null && mVideoWidth > 0 && mVideoHeight > 0){
			int orientation = mListener.getOrientation();
			if(orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				if(mVideoWidth < mVideoHeight){
					mListener.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					isChange = true;
				}
			}else{
				if(mVideoWidth > mVideoHeight){
					mListener.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					isChange = true;
				}
			}
		}
		return isChange;
	}

	/**
	 * Called when the main video's seek completes.
	 */
	private synchronized void startCheckVideo(int currentPosition){
		mVideoSeekCompleted = true;
		boolean orientationRequested = requestOrientation();

		// MEMO: 画面向きを調整しない場合は画面サイズに合わせて動画サイズ調整する
		if(!orientationRequested) {
			// Compares aspect ratios by cross-multiplying: a 1920x1080 view and a 640x480 video
			// give 1080*640 = 691200 < 1920*480 = 921600, so the video fills the height.
			if (getHeight() * mVideoWidth < getWidth() * mVideoHeight) {
				// MEMO: 画面高さ合わせ
				mVideoView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
				mVideoView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
			} else {
				// MEMO: 画面幅合わせ
				mVideoView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				mVideoView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			}
		}
		mControllerView.setCurrentTime(currentPosition, false);

		// While the second stream is still seeking, the main one waits paused and startCheckUser
		// starts both later.
		if(mUserVideoView != null && !mUserVideoSeekCompleted){
			mVideoView.pause();
		}else{
			mVideoView.start();
			if(mUserVideoView != null) {
				mUserVideoView.start();
			}
			if(mControllerView.getState() != 1) {
				mVideoView.pause();
				if (mUserVideoView != null) {
					mUserVideoView.pause();
				}
			}
			// After a rotation request the loading view stays until onSizeChanged sees both seeks
			// done.
			if(!orientationRequested) {
				mControllerView.hideLoading(); // Show 処理中にはしてないが一応Hideしておく
			}
		}
	}

	private synchronized void startCheckUser(int currentPosition){
		LogUtils.LOGD(TAG, "User video seek complete: " + currentPosition);
		mUserVideoSeekCompleted = true; // 判定なしで起動したいのでここで処理実行
		// If the main seek is not done yet, the second stream waits paused until startCheckVideo
		// starts both.
		if(mVideoSeekCompleted) {
			mVideoView.start();
			mUserVideoView.start();
			if(mControllerView.getState() != 1) {
				mVideoView.pause();
				mUserVideoView.pause();
			}
			mControllerView.hideLoading(); // Show 処理中にはしてないが一応Hideしておく
		} else {
			mUserVideoView.pause();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		// Skipped on the first layout, where the old sizes are zero.
		if(w > 0 && h > 0 && oldw > 0 && oldh > 0) {
			startCheck();
		}

		if(mVideoWidth > 0 && mVideoHeight > 0) {
			// Same cross-multiplied aspect test as startCheckVideo, using the new size; the video
			// layout always takes the full new size.
			if (mVideoWidth * h < mVideoHeight * w) {
				// MEMO: 画面高さ合わせ
				mVideoLayout.getLayoutParams().height = h;
				mVideoLayout.getLayoutParams().width = w;
				mVideoView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
				mVideoView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
			} else {
				// MEMO: 画面幅合わせ
				mVideoLayout.getLayoutParams().height = h;
				mVideoLayout.getLayoutParams().width = w;
				mVideoView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				mVideoView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			}
			mVideoView.getHolder().setSizeFromLayout();  // レイアウトサイズをサーフェスに反映
		}
		// This hides the loading view that startCheckVideo leaves up after a rotation request.
		if(mVideoSeekCompleted && (mUserVideoView == null || mUserVideoSeekCompleted)){
			mControllerView.hideLoading(); // Show 処理中にはしてないが一応Hideしておく
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		// The back key is consumed on both down and up, but closes only on up; other keys go the
		// normal route.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(event.getAction() == KeyEvent.ACTION_UP) {
				mVideoControlListener.onClose();
			}
		}else{
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	public void stopVideo(){
		// Stops first so mProgress holds the position before playback is stopped.
		stopMovie();
		mControllerView.show();
		mVideoView.stopPlayback();
		if(mUserVideoView != null) {
			mUserVideoView.stopPlayback();
		}
	}

	public int getVideoPosition(){
		return mVideoView.getCurrentPosition();
	}
	
	private View.OnTouchListener mControllerToucher = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				mControllerView.onClick(v);
			}
			return false;
		}
	};

	private FullscreenVideoControllerView.OnControlListener mVideoControlListener = new FullscreenVideoControllerView.OnControlListener(){
		@Override
		public void onClickStart() {
			startMovie();
		}

		@Override
		public void onClickStop() {
			stopMovie();
		}

		@Override
		public void onClickRestart() {
			restart();
		}

		@Override
		public void onProgressChanged(int progress, boolean fromUser) {
			// Only changes made by the user cause a seek.
			if(fromUser) {
				seekTo(progress);
			}
		}
		@Override
		public void onStartTrackingTouch() {
			// Both streams pause while the seek bar is being dragged; the seek happens on release.
			mVideoView.pause();
			if(mUserVideoView != null) {
				mUserVideoView.pause();
			}
		}

		@Override
		public void onStopTrackingTouch(int progress) {
			mControllerView.showLoading(); // 速攻表示
			seekTo(progress);
		}

		@Override
		public void onClose(){
			if(mListener != null){
				mListener.onClose();
			}
		}

		@Override
		public int getCurrentPosition(){
			return mVideoView.getCurrentPosition();
		}

		@Override
		public int getDuration(){
			return mVideoView.getDuration();
		}
	};

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(final MediaPlayer mp) {
			LogUtils.LOGD(TAG, "onPrepared VideoView");
			// Fills the controller's total time and current time from the prepared player.
			mControllerView.setTotalTime(mp.getDuration());
			mControllerView.setCurrentTime(mp.getCurrentPosition(), false);
			mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					LogUtils.LOGD(TAG, "Video seek complete: " + mp.getCurrentPosition());
					// The sizes from the movie state win; the player's values fill them only if
					// they are unknown.
					if(mVideoWidth <= 0){
						mVideoWidth = mp.getVideoWidth();
					}
					if(mVideoHeight <= 0){
						mVideoHeight = mp.getVideoHeight();
					}
					if(mVideoWidth > 0 && mVideoHeight > 0) {
						startCheckVideo(mp.getCurrentPosition());
					}else{
						// This one-shot listener removes itself after its first call.
						mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener(){
							@Override
							public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
								LogUtils.LOGD(TAG, "Video onVideoSizeChanged pos: " + mp.getCurrentPosition() + ", " + width + ":" + height);
								if(mVideoWidth <= 0){
									mVideoWidth = width;
								}
								if(mVideoHeight <= 0){
									mVideoHeight = height;
								}
								startCheckVideo(mp.getCurrentPosition());
								mp.setOnVideoSizeChangedListener(null);
							}
						});
					}
				}
			});
			// With a second stream, the main video plays at 0.2 volume on each channel.
			if(mUserVideoView == null) {
				mp.setVolume(1.0f, 1.0f);
			}else {
				mp.setVolume(0.2f, 0.2f);
			}

			// MEMO: シーク前に一度startしてすぐにpauseする
			mVideoView.start();
			mVideoView.pause();
			// The flag is cleared before seeking so that the seek-complete callback above marks
			// the seek as done.
			mVideoSeekCompleted = false;
			mVideoView.seekTo(mProgress);
		}
	};

	/**
	 * Stops and marks the video completed, so the next start or seek reloads the sources.
	 */
	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			LogUtils.LOGD(TAG, "onCompletion");
			stopMovie();
			mVideoCompleted = true;
			mControllerView.setEnded();
		}
	};

	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// The source is reloaded once per load; a repeated error ends playback with an error.
			if(mErrorReloaded){
				mControllerView.hideLoading();
				return false;
			}
			mErrorReloaded = true;
			if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED){
				LogUtils.LOGD(TAG, "GameVideo:MediaPlayer.MEDIA_ERROR_SERVER_DIED");
				mp.reset();
			}else if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN){
				LogUtils.LOGD(TAG, "GameVideo:MediaPlayer.MEDIA_ERROR_UNKNOWN");
				mp.reset();
				// An unknown error with an I/O extra returns right after the reset, without
				// loading the source again.
				if(extra == MediaPlayer.MEDIA_ERROR_IO){
					return true;
				}
			}
			if(!TextUtils.isEmpty(mVideoUrl)) {
				mVideoView.setVideoURI(Uri.parse(mVideoUrl));
			}
			// Listeners are reattached so that the reloaded source again goes through prepare,
			// completion and error handling.
			mVideoView.setOnErrorListener(mErrorListener);
			mVideoView.setOnCompletionListener(mCompletionListener);
			mVideoView.setOnPreparedListener(mPreparedListener);
			return true;
		}
	};

	/**
	 * Mirrors the main player: start, pause, then seek to mProgress, so that startCheckUser runs
	 * when the seek finishes.
	 */
	private MediaPlayer.OnPreparedListener mUserVideoPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			LogUtils.LOGD(TAG, "onPrepared UserVideoView");
			mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					startCheckUser(mp.getCurrentPosition());
				}
			});
			mUserVideoView.start();
			mUserVideoView.pause();
			mUserVideoSeekCompleted = false;
			mUserVideoView.seekTo(mProgress);
			mUserLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
		}
	};

	/**
	 * Drags the view by the change in raw screen coordinates and keeps it inside the parent's
	 * padding plus a small margin.
	 */
	private static class MovingListener implements OnTouchListener{
		private int mOldX = 0;
		private int mOldY = 0;
		private int mMargin = 0;

		public MovingListener(Context context){
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// A margin of 2 dp in pixels, e.g. density 3 gives 6.
			mMargin = (int)(2*dm.density);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int downEvent = event.getAction();
			int x = (int)event.getRawX();
			int y = (int)event.getRawY();

			switch(downEvent){
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					View parent = (View)v.getParent();

					int topLimit = parent.getPaddingTop() + mMargin;
					int leftLimit = parent.getPaddingLeft() + mMargin;
					int bottomLimit = parent.getHeight() - parent.getPaddingBottom() - mMargin;
					int rightLimit = parent.getWidth() - parent.getPaddingRight() - mMargin;
					int w = v.getWidth();
					int h = v.getHeight();
					int left = v.getLeft() + (x - mOldX);
					// Clamps to the limits; e.g. with leftLimit 6 a computed left of -10 becomes
					// 6.
					if(left < leftLimit){
						left = leftLimit;
					}else if(left + w >= rightLimit){
						left = rightLimit - w;
					}
					int top = v.getTop() + (y - mOldY);
					if(top < topLimit){
						top = topLimit;
					}else if(top + h >= bottomLimit){
						top = bottomLimit - h;
					}
					v.layout(left, top, left + w, top + h);
					break;
			}
			// The last position is stored on every event, including the press, so the first move
			// is measured from the press point.
			mOldX = x;
			mOldY = y;

			return true;
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superData = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superData);

		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if(!(state instanceof SavedState)){
			super.onRestoreInstanceState(state);
		}else {
			SavedState savedState = (SavedState) state;
			super.onRestoreInstanceState(savedState.getSuperState());
		}
	}

	/**
	 * Carries nothing beyond the base saved state.
	 */
	private static class SavedState extends View.BaseSavedState {
		public static final Creator CREATOR = new Creator() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public SavedState(Parcel in) {
			super(in);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
		}
	}
}
