/*
 * Rewrites MP4 files with mp4parser. trimVideo crops every track of one movie to a time window,
 * and concat appends several files' tracks grouped by handler type. Both finish in write, which
 * builds the container with DefaultMp4Builder and writes it to the output path. In trimVideo, the
 * window start is first moved back to a sync sample of the first track that has any. Each track
 * then turns the window in seconds into a sample index range by summing its sample durations in
 * its own timescale.
 */
package jp.co.dalrizo.openrec.util;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MP4 の切り出しと連結 (mp4parser)
 */
public class MovieParser {

    /**
     * Cuts [startMs, stopMs] out of the input. The start moves back to the sync sample before it,
     * so the cut begins on a key frame.
     */
    public static void trimVideo(String inputPath, String outputPath, int startMs, int stopMs) throws IOException {
        Movie movie = MovieCreator.build(inputPath);
        List<Track> tracks = movie.getTracks();
        double start = startMs / 1000.0;
        double stop = stopMs / 1000.0;
        // Only the first track with sync samples sets the moved start. Every other track then
        // crops from that same time, so the tracks stay aligned.
        for (Track track : tracks) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                start = syncTimeBefore(track, start);
                break;
            }
        }
        Movie out = new Movie();
        for (Track track : tracks) {
            long[] durations = track.getSampleDurations();
            double timescale = track.getTrackMetaData().getTimescale();
            double time = 0;
            long startSample = -1;
            long stopSample = durations.length;
            // startSample is the first sample starting at or after start, and stopSample is the
            // first starting at or after stop (exclusive). Example: in timescale 1000 with
            // durations of 500, start 1.0 and stop 2.0 give samples 2 and 3.
            for (int i = 0; i < durations.length; i++) {
                if (startSample == -1 && time >= start) {
                    startSample = i;
                }
                if (time >= stop) {
                    stopSample = i;
                    break;
                }
                time += durations[i] / timescale;
            }
            // A track is left out when none of its samples starts in [start, stop), for example
            // when stopMs is not after the moved start.
            if (startSample != -1 && startSample < stopSample) {
                out.addTrack(new CroppedTrack(track, startSample, stopSample));
            }
        }
        write(out, outputPath);
    }

    /**
     * Joins the inputs one after the other, track by track of the same kind.
     */
    public static void concat(List<String> inputPaths, String outputPath) {
        try {
            // Tracks are grouped by handler type, such as vide or soun. LinkedHashMap keeps the
            // order in which each type first appears, and within a group the tracks follow the
            // order of inputPaths, which AppendTrack plays in sequence.
            Map<String, List<Track>> tracks = new LinkedHashMap<String, List<Track>>();
            for (String path : inputPaths) {
                for (Track track : MovieCreator.build(path).getTracks()) {
                    if (!tracks.containsKey(track.getHandler())) {
                        tracks.put(track.getHandler(), new ArrayList<Track>());
                    }
                    tracks.get(track.getHandler()).add(track);
                }
            }
            Movie out = new Movie();
            for (List<Track> list : tracks.values()) {
                out.addTrack(new AppendTrack(list.toArray(new Track[list.size()])));
            }
            write(out, outputPath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static double syncTimeBefore(Track track, double time) {
        long[] durations = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();
        double timescale = track.getTrackMetaData().getTimescale();
        double sampleTime = 0;
        double syncTime = 0;
        int next = 0;
        // Walks samples until one starts after time, remembering the start of the last sync sample
        // seen, or 0 if none was seen. Example: with 0.5 s samples, sync samples 1 and 5, and time
        // 2.3, sample 5 starts at 2.0, so the result is 2.0.
        for (int i = 0; i < durations.length && sampleTime <= time; i++) {
            // sync sample numbers start at 1
            if (next < syncSamples.length && syncSamples[next] == i + 1) {
                syncTime = sampleTime;
                next++;
            }
            sampleTime += durations[i] / timescale;
        }
        return syncTime;
    }

    private static void write(Movie movie, String outputPath) throws IOException {
        Container container = new DefaultMp4Builder().build(movie);
        // The stream is closed in finally even when writing fails.
        FileOutputStream fos = new FileOutputStream(outputPath);
        try {
            container.writeContainer(fos.getChannel());
        } finally {
            fos.close();
        }
    }
}
