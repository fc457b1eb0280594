// Stand-in for the device's MediaMetadataRetriever: it reads the file it is given (whatever its
// name, as it is read when set) with isoparser: its duration from the movie header, its video's
// width and height from the video track's header, and for a frame an opaque black bitmap at the
// video's size (or the size asked for), as the stand-ins' frames are black. A file it cannot read is
// refused as the device's retriever refuses it.
package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowMp4MetadataRetriever {
	private long durationMs = -1;
	private int width;
	private int height;

	@Implementation
	protected void _setDataSource(FileDescriptor fd, long offset, long length) {
		try {
			FileChannel channel = new FileInputStream(fd).getChannel();
			channel.position(offset);
			// the caller closes the descriptor; the file is read here, while it is open
			IsoFile file = new IsoFile(new FileDataSourceImpl(channel));
			MovieHeaderBox header = file.getMovieBox().getMovieHeaderBox();
			durationMs = header.getDuration() * 1000 / header.getTimescale();
			for (TrackBox track : file.getMovieBox().getBoxes(TrackBox.class)) {
				if ("vide".equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
					width = (int) track.getTrackHeaderBox().getWidth();
					height = (int) track.getTrackHeaderBox().getHeight();
				}
			}
		} catch (IOException | RuntimeException e) {
			throw new IllegalArgumentException("not an MP4 file", e);
		}
	}

	@Implementation
	protected String nativeExtractMetadata(int keyCode) {
		switch (keyCode) {
		case MediaMetadataRetriever.METADATA_KEY_DURATION:
			return durationMs < 0 ? null : String.valueOf(durationMs);
		case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
			return width > 0 ? String.valueOf(width) : null;
		case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
			return height > 0 ? String.valueOf(height) : null;
		default:
			return null;
		}
	}

	@Implementation
	protected Bitmap _getFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
			MediaMetadataRetriever.BitmapParams params) {
		if (width <= 0) {
			return null;
		}
		// The asked size is used as is, and the time and option are ignored; getScaledFrameAtTime
		// keeps the aspect ratio within that size.
		Bitmap frame = Bitmap.createBitmap(dstWidth > 0 ? dstWidth : width, dstHeight > 0 ? dstHeight : height, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLACK);
		return frame;
	}
}
