// Stand-in for the device's MediaPlayer playing a file: Robolectric's MediaPlayer shadow plays
// on Robolectric's clock (start, pause, seek, completion at the end) what its media info says;
// here an existing file's media info is read from the file (its duration, by the metadata
// retriever stand-in) whenever the file is set, and the player reports the file's video size.
// Sources that are no readable file keep Robolectric's behaviour (the media info given to it).
package host;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaPlayer.class)
public class ShadowFileMediaPlayer extends ShadowMediaPlayer {
	@RealObject
	private MediaPlayer player;
	private int width;
	private int height;

	@Override
	public void doSetDataSource(DataSource dataSource) {
		String source = ReflectionHelpers.getField(dataSource, "dataSource");
		String path = Uri.parse(source).getPath();
		if (path != null && new File(path).isFile()) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				addMediaInfo(dataSource, new MediaInfo(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)), 0));
				String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
				String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
				width = w != null ? Integer.parseInt(w) : 0;
				height = h != null ? Integer.parseInt(h) : 0;
			} catch (IllegalArgumentException e) {
				// not a movie file: as any other source
			} finally {
				try {
					retriever.release();
				} catch (IOException e) {
					// nothing held
				}
			}
		}
		super.doSetDataSource(dataSource);
	}

	@Implementation
	protected int getVideoWidth() {
		return width;
	}

	@Implementation
	protected int getVideoHeight() {
		return height;
	}

	/** As the device's player does once prepared, it tells the video's size first. */
	@Override
	public void invokePreparedListener() {
		MediaPlayer.OnVideoSizeChangedListener sizeListener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
		if (sizeListener != null && width > 0) {
			sizeListener.onVideoSizeChanged(player, width, height);
		}
		super.invokePreparedListener();
	}
}
