// Stand-in for the device's VideoView: Robolectric's VideoView shadow keeps its state but plays
// nothing. Here, as the device's VideoView does, a source set on the view is opened in a
// MediaPlayer (ShadowFileMediaPlayer), prepared, and played, paused and sought through it; the
// view's prepared, completion and error listeners hear from that player. A source the player
// cannot open (no file and no media info given) stays unprepared, as before. As the device's view
// opens its source only once its surface exists, the player is made while the view is attached to a
// window (or when it gets attached) and released when it is detached.
package host;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;

@Implements(VideoView.class)
public class ShadowPlayerVideoView extends ShadowVideoView {
	@RealObject
	private VideoView view;
	private MediaPlayer player;
	private boolean prepared;
	private boolean playWhenPrepared;
	private int seekWhenPrepared;
	private Uri uri;
	private boolean watched;

	@Override
	@Implementation
	protected void setVideoPath(String path) {
		super.setVideoPath(path);
		open(Uri.parse(path));
	}

	@Override
	@Implementation
	protected void setVideoURI(Uri uri) {
		super.setVideoURI(uri);
		open(uri);
	}

	private void open(Uri uri) {
		release();
		playWhenPrepared = false;
		seekWhenPrepared = 0;
		this.uri = uri;
		if (!watched) {
			watched = true;
			view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					if (ShadowPlayerVideoView.this.uri != null && player == null) {
						openPlayer(ShadowPlayerVideoView.this.uri);
					}
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					release();
				}
			});
		}
		if (view.isAttachedToWindow()) {
			openPlayer(uri);
		}
	}

	private void openPlayer(Uri uri) {
		final MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(view.getContext(), uri);
		} catch (IOException | RuntimeException e) {
			mp.release();
			return;
		}
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer p) {
				prepared = true;
				setDuration(p.getDuration());
				if (getOnPreparedListener() != null) {
					getOnPreparedListener().onPrepared(p);
				}
				if (seekWhenPrepared != 0) {
					p.seekTo(seekWhenPrepared);
				}
				if (playWhenPrepared) {
					p.start();
				}
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer p) {
				if (getOnCompletionListener() != null) {
					getOnCompletionListener().onCompletion(p);
				}
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer p, int what, int extra) {
				return getOnErrorListener() != null && getOnErrorListener().onError(p, what, extra);
			}
		});
		player = mp;
		mp.prepareAsync();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	@Override
	@Implementation
	protected void start() {
		super.start();
		if (prepared) {
			player.start();
		} else {
			playWhenPrepared = true;
		}
	}

	@Override
	@Implementation
	protected void pause() {
		super.pause();
		if (prepared && player.isPlaying()) {
			player.pause();
		}
		playWhenPrepared = false;
	}

	@Override
	@Implementation
	protected void seekTo(int msec) {
		super.seekTo(msec);
		if (prepared) {
			player.seekTo(msec);
		} else {
			seekWhenPrepared = msec;
		}
	}

	@Override
	@Implementation
	protected int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : super.getCurrentPosition();
	}

	@Override
	@Implementation
	protected int getDuration() {
		return prepared ? player.getDuration() : super.getDuration();
	}

	@Override
	@Implementation
	protected boolean isPlaying() {
		return prepared ? player.isPlaying() : super.isPlaying();
	}

	@Override
	@Implementation
	protected void stopPlayback() {
		super.stopPlayback();
		release();
	}

	@Override
	@Implementation
	protected void suspend() {
		super.suspend();
		release();
	}
}
