// Stand-in for the device's MediaPlayer playing a file: Robolectric's MediaPlayer shadow plays
// on Robolectric's clock (start, pause, seek, completion at the end) what its media info says;
// here an existing file's media info is read from the file (its duration, by the metadata
// retriever stand-in) whenever the file is set, and the player reports the file's video size once
// prepared and again when it starts (its first frame decoded). An http source is fetched whole
// first, as the device's player streams it. Sources that are no readable file keep Robolectric's
// behaviour (the media info given to it).
package host;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
	private boolean started;

	@Override
	public void doSetDataSource(DataSource dataSource) {
		String source = ReflectionHelpers.getField(dataSource, "dataSource");
		// The whole http body is downloaded here, blocking the caller; the device's MediaPlayer
		// keeps only the address until it prepares.
		String path = source.startsWith("http") ? fetch(source) : Uri.parse(source).getPath();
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

	/** The stream's whole file in a temporary file, or null where the server has none. */
	private static String fetch(String url) {
		try {
			File file = File.createTempFile("stream", ".mp4");
			file.deleteOnExit();
			InputStream in = new URL(url).openStream();
			try {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			return file.getPath();
		} catch (IOException e) {
			return null;
		}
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
		tellSize();
		super.invokePreparedListener();
	}

	/** The first start decodes the first frame: the player tells the video's size again. */
	@Override
	@Implementation
	protected void start() {
		super.start();
		if (!started) {
			started = true;
			tellSize();
		}
	}

	private void tellSize() {
		MediaPlayer.OnVideoSizeChangedListener sizeListener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
		if (sizeListener != null && width > 0) {
			sizeListener.onVideoSizeChanged(player, width, height);
		}
	}
}
