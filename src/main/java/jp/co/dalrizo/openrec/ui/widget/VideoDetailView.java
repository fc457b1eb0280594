/*
 * Shows a movie's details: view and cool counts, uploader, title, comment, upload time, and the
 * related game's icon and title, with a cool toggle and a play-or-install button. setMovie stores
 * the movie and listener, fills every label and sets both button states. The click handlers do
 * nothing while no movie is set. The install button's action comes from the tag set by setMovie,
 * while the cool toggle rechecks the stored cool status on each click.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.NumberFormat;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieDetail;
import jp.co.dalrizo.openrec.util.PackageUtils;

public class VideoDetailView extends RelativeLayout implements View.OnClickListener {

	private TextView mViewCountLabel;
	private LinearLayout mCoolViewLayout;
	private TextView mCoolCountLabel;
	private TextView mUserNameLabel;
	private TextView mUploadTimeLabel;
	private TextView mTitleLabel;
	private TextView mCommentLabel;
	private RelativeLayout mCoolButtonLayout;
	private ImageButton mCoolButton;
	private LinearLayout mGameLayout;
	private NetworkImageView mGameIconImageView;
	private TextView mGameTitleLabel;
	private ImageButton mInstallButton;

	/**
	 * Null until setMovie; the click handlers and button updaters check it.
	 */
	private MovieDetail mMovieDetail;

	/**
	 * Passed to the cool save and delete calls.
	 */
	private MovieDetail.MovieDetailListener mListener = null;

	public VideoDetailView(Context context) {
		this(context, null);
	}

	public VideoDetailView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Inflates the layout into this view, caches its children and routes the cool and install
	 * buttons to onClick; the labels keep their layout contents until setMovie.
	 */
	public VideoDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		final View layout = LayoutInflater.from(context).inflate(R.layout.video_detail_view, this,
				true);
		mViewCountLabel = (TextView) layout.findViewById(R.id.video_detail_view_count_label);
		mCoolViewLayout = (LinearLayout) layout.findViewById(R.id.video_detail_cool_view_layout);
		mCoolCountLabel = (TextView) layout.findViewById(R.id.video_detail_cool_count_label);
		mUserNameLabel = (TextView) layout.findViewById(R.id.video_detail_user_name_label);
		mUploadTimeLabel = (TextView) layout.findViewById(R.id.video_detail_upload_time_label);
		mTitleLabel = (TextView) layout.findViewById(R.id.video_detail_title_label);
		mCommentLabel = (TextView) layout.findViewById(R.id.video_detail_comment_label);
		mCoolButtonLayout = (RelativeLayout) layout.findViewById(R.id.video_detail_cool_button_layout);
		mCoolButton = (ImageButton) layout.findViewById(R.id.video_detail_cool_button);
		mGameLayout = (LinearLayout) layout.findViewById(R.id.video_detail_game_layout);
		mGameIconImageView = (NetworkImageView) layout
				.findViewById(R.id.video_detail_game_icon_image_view);
		mGameTitleLabel = (TextView) layout.findViewById(R.id.video_detail_game_title_label);
		mInstallButton = (ImageButton) layout.findViewById(R.id.video_detail_install_button);

		mMovieDetail = null;
		
		mCoolButton.setOnClickListener(this);
		mInstallButton.setOnClickListener(this);

	}

	/**
	 * Calls equals on listener and getters on movieDetail, so neither may be null. Null strings
	 * become empty labels, and both button states are recomputed for the new movie.
	 */
	public void setMovie(MovieDetail movieDetail, ImageLoader imageLoader, MovieDetail.MovieDetailListener listener) {
		if (!listener.equals(mListener)) {
			mListener = listener;
		}
		mMovieDetail = movieDetail;
		setNumberLabel(mCoolCountLabel, mMovieDetail.getCools());
		setNumberLabel(mViewCountLabel, mMovieDetail.getViews());
		setTextLabel(mUserNameLabel, mMovieDetail.getUserName());
		setTextLabel(mTitleLabel, mMovieDetail.getMetaData());
		setTextLabel(mCommentLabel, mMovieDetail.getComment());
		setTextLabel(mUploadTimeLabel, mMovieDetail.getCreDt());
		setUrlImage(mGameIconImageView, mMovieDetail.getIconUrl(), imageLoader);
		setTextLabel(mGameTitleLabel, mMovieDetail.getName());
		changeCoolButtonLabel();
		changeInstallButtonLabel();

	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.video_detail_cool_button) {
			onCool(v);
		} else if (id == R.id.video_detail_install_button) {
			onClickInstallButton(v);
		}
	}

	/**
	 * Decides from the stored cool status for this movie id rather than from the icon: an existing
	 * cool is deleted and a missing one is saved, both reporting to mListener.
	 */
	void onCool(View v) {
		if (mMovieDetail != null) {
			if (MovieDetail.existsCool(getContext(), mMovieDetail.getMovieId())) {
				MovieDetail.deleteCool(getContext(), mMovieDetail, mListener);
			} else {
				MovieDetail.saveCool(getContext(), mMovieDetail, mListener);
			}
		}
	}

	/**
	 * Acts on the tag set by changeInstallButtonLabel: button_play opens the installed app, and
	 * button_install opens the store URL.
	 */
	void onClickInstallButton(View v) {
		if (mMovieDetail != null) {
			final int buttonResId = (int) mInstallButton.getTag();
			if (buttonResId == R.drawable.button_play) {
				PackageUtils.startApplication(getContext(), mMovieDetail.getPackageName());
			} else if (buttonResId == R.drawable.button_install) {
				PackageUtils.startPlayStore(getContext(), mMovieDetail.getPlayStoreUrl());
			}
		}
	}

	private void changeCoolButtonLabel() {
		if (mMovieDetail != null) {
			if (MovieDetail.existsCool(getContext(), mMovieDetail.getMovieId())) {
				mCoolButton.setImageResource(R.drawable.bu_like_on_01);
			} else {
				mCoolButton.setImageResource(R.drawable.bu_like_off_01);
			}
		}
	}

	/**
	 * Launching is preferred: a non-empty package that is installed gives play, otherwise a
	 * non-empty store URL gives install.
	 */
	private void changeInstallButtonLabel() {
		if (mMovieDetail != null) {
			final String packageName = mMovieDetail.getPackageName();
			final String playStoreUrl = mMovieDetail.getPlayStoreUrl();
			if (!TextUtils.isEmpty(packageName) && PackageUtils.isInstalled(getContext(), packageName)) {
				mInstallButton.setImageResource(R.drawable.button_play);
				mInstallButton.setTag(R.drawable.button_play);
				mInstallButton.setVisibility(View.VISIBLE);
			} else if (!TextUtils.isEmpty(playStoreUrl)) {
				mInstallButton.setImageResource(R.drawable.button_install);
				mInstallButton.setTag(R.drawable.button_install);
				mInstallButton.setVisibility(View.VISIBLE);
			} else {
				// The button stays gone until a later movie has a package or URL.
				mInstallButton.setVisibility(View.GONE);
				// 0 matches neither drawable id in onClickInstallButton, so a click then does
				// nothing.
				mInstallButton.setTag(0);
			}
		}
	}

	/**
	 * Formats with the default locale's grouping, so 12345 becomes 12,345 under an English locale;
	 * null shows as empty.
	 */
	private static void setNumberLabel(TextView view, Long value) {
		if (value == null) {
			view.setText("");
		} else {
			view.setText(NumberFormat.getNumberInstance().format(value));
		}
	}

	private static void setTextLabel(TextView view, String value) {
		if (value == null) {
			view.setText("");
		} else {
			view.setText(value);
		}
	}

	/**
	 * A missing or empty URL sets a 1x1 bitmap, replacing whatever image an earlier movie loaded.
	 */
	private static void setUrlImage(NetworkImageView view, String url, ImageLoader imageLoader) {
		if (url != null && url.length() > 0) {
			view.setImageUrl(url, imageLoader);
		} else {
			Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
			view.setImageBitmap(bitmap);
		}
	}

}
