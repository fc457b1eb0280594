// One track of the MP4 files that the media stand-ins write (ShadowMp4MediaMuxer,
// ShadowMp4MediaRecorder): what the device's codecs would compress goes in plainly here, as the
// host has no codecs. Audio is 16-bit little-endian PCM ("sowt"), video whole frames of 24-bit
// RGB ("raw "), with the key frames the muxer is told of as sync samples. Times are in
// microseconds, the track's timescale.
package host;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PlainTrack extends AbstractTrack {
	private final String handler;
	private final SampleDescriptionBox description = new SampleDescriptionBox();
	private final TrackMetaData meta = new TrackMetaData();
	private final List<Sample> samples = new ArrayList<Sample>();
	private final List<Long> times = new ArrayList<Long>();
	/** the sync samples' numbers (from 1) */
	private long[] syncSamples = new long[0];
	/** the length of the last sample, which no following time gives */
	private final long frameUs;
	private final int bytesPerFrame;
	private final int rate;

	/** An audio track of PCM at the given rate. */
	static PlainTrack audio(int rate, int channels) {
		AudioSampleEntry entry = new AudioSampleEntry("sowt");
		entry.setDataReferenceIndex(1);
		entry.setSampleRate(rate);
		entry.setChannelCount(channels);
		entry.setSampleSize(16);
		return new PlainTrack("soun", entry, 0, 0, 0, channels * 2, rate);
	}

	/** A video track of RGB frames at the given size and frame rate. */
	static PlainTrack video(int width, int height, int frameRate) {
		VisualSampleEntry entry = new VisualSampleEntry("raw ");
		entry.setDataReferenceIndex(1);
		entry.setWidth(width);
		entry.setHeight(height);
		entry.setDepth(24);
		return new PlainTrack("vide", entry, width, height, 1000000L / (frameRate > 0 ? frameRate : 30), 0, 0);
	}

	private PlainTrack(String handler, com.coremedia.iso.boxes.sampleentry.SampleEntry entry, int width, int height,
			long frameUs, int bytesPerFrame, int rate) {
		super(handler);
		this.handler = handler;
		this.frameUs = frameUs;
		this.bytesPerFrame = bytesPerFrame;
		this.rate = rate;
		description.addBox(entry);
		meta.setTimescale(1000000L);
		meta.setWidth(width);
		meta.setHeight(height);
		if ("soun".equals(handler)) {
			meta.setVolume(1);
		}
	}

	/** A sample of the given bytes at the given time. */
	void add(ByteBuffer data, long timeUs) {
		ByteBuffer copy = ByteBuffer.allocate(data.remaining());
		copy.put(data).flip();
		samples.add(new SampleImpl(copy));
		times.add(timeUs);
	}

	/** Makes the last sample a sync sample (a key frame). */
	void sync() {
		syncSamples = Arrays.copyOf(syncSamples, syncSamples.length + 1);
		syncSamples[syncSamples.length - 1] = samples.size();
	}

	public long[] getSyncSamples() {
		return syncSamples.length > 0 ? syncSamples : null;
	}

	public SampleDescriptionBox getSampleDescriptionBox() {
		return description;
	}

	public long[] getSampleDurations() {
		long[] durations = new long[samples.size()];
		for (int i = 0; i < durations.length; i++) {
			if (i + 1 < durations.length) {
				durations[i] = Math.max(0, times.get(i + 1) - times.get(i));
			} else if (bytesPerFrame > 0) {
				durations[i] = samples.get(i).getSize() / bytesPerFrame * 1000000L / rate;
			} else {
				durations[i] = frameUs;
			}
		}
		return durations;
	}

	public TrackMetaData getTrackMetaData() {
		return meta;
	}

	public String getHandler() {
		return handler;
	}

	public List<Sample> getSamples() {
		return samples;
	}

	public void close() {
	}

	/** Writes the tracks as an MP4 file. */
	static void write(List<PlainTrack> tracks, FileOutputStream out) throws IOException {
		Movie movie = new Movie();
		for (PlainTrack track : tracks) {
			movie.addTrack(track);
		}
		// chunks by time from the first sample, so every sample is written (the default fragmenter gives a
		// track with a single sync sample no chunk unless about a second follows it)
		DefaultMp4Builder builder = new DefaultMp4Builder();
		builder.setFragmenter(new DefaultFragmenterImpl(2));
		builder.build(movie).writeContainer(out.getChannel());
		out.close();
	}
}
