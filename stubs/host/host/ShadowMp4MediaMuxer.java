// Stand-in for the device's MediaMuxer (MPEG-4 output): it keeps the tracks and samples the app
// gives it, at their presentation times, and at stop() writes them as a real MP4 file with
// isoparser, the samples flagged key frames as its sync samples. Robolectric's MediaCodec passes
// its input through as is, so an audio track holds PCM and a video track plain frames (see
// PlainTrack); codec-config buffers are left out.
package host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class ShadowMp4MediaMuxer {
	private String path;
	private FileDescriptor fd;
	private final List<PlainTrack> tracks = new ArrayList<PlainTrack>();

	@Implementation
	protected void __constructor__(String path, int format) throws IOException {
		this.path = path;
		new FileOutputStream(path).close();
	}

	@Implementation
	protected void __constructor__(FileDescriptor fd, int format) {
		this.fd = fd;
	}

	/**
	 * Tracks are taken at any time; MediaMuxer throws IllegalStateException when a track is added
	 * after start.
	 */
	@Implementation
	protected int addTrack(MediaFormat format) {
		String mime = format.getString(MediaFormat.KEY_MIME);
		if (mime.startsWith("audio/")) {
			tracks.add(PlainTrack.audio(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)));
		} else {
			int frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 0;
			tracks.add(PlainTrack.video(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), frameRate));
		}
		return tracks.size() - 1;
	}

	@Implementation
	protected void start() {
	}

	/**
	 * The hint is dropped, so the file carries no rotation; MediaMuxer writes it into the video
	 * track's header.
	 */
	@Implementation
	protected void setOrientationHint(int degrees) {
	}

	@Implementation
	protected synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
		if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || info.size == 0) {
			return;
		}
		ByteBuffer data = byteBuf.duplicate();
		data.limit(info.offset + info.size).position(info.offset);
		tracks.get(trackIndex).add(data, info.presentationTimeUs);
		if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
			tracks.get(trackIndex).sync();
		}
	}

	@Implementation
	protected synchronized void stop() {
		try {
			PlainTrack.write(tracks, path != null ? new FileOutputStream(path) : new FileOutputStream(fd));
			// what went in: each track's samples and length, and the loudest sample of the sound
			StringBuilder line = new StringBuilder("muxer: wrote " + (path != null ? path : "a descriptor"));
			for (PlainTrack track : tracks) {
				long us = 0;
				for (long d : track.getSampleDurations()) {
					us += d;
				}
				line.append(", ").append(track.getHandler()).append(' ').append(track.getSamples().size()).append(" sample(s) ").append(us / 1000).append(" ms");
				int peak = 0;
				for (int i = 0; "soun".equals(track.getHandler()) && i < track.getSamples().size(); i++) {
					ByteBuffer pcm = track.getSamples().get(i).asByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
					while (pcm.remaining() >= 2) {
						peak = Math.max(peak, Math.abs(pcm.getShort()));
					}
				}
				if (track.getSampleDescriptionBox().getSampleEntry() instanceof AudioSampleEntry) {
					line.append(" at ").append(((AudioSampleEntry) track.getSampleDescriptionBox().getSampleEntry()).getSampleRate()).append(" Hz");
				}
				line.append(peak > 0 ? " peak " + peak : "");
			}
			System.out.println(line);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected void release() {
	}
}
