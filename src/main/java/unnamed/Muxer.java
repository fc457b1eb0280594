/*
 * Wraps an MP4 MediaMuxer for tracks added by one or more encoders. Each track is added, then
 * start begins muxing only once trackCount equals expectedTracks; finishTrack counts tracks down
 * and stops the muxer at zero, after which release frees it. await and signal form a counting
 * handshake on a separate lock so a track added before the muxer starts can wait for the one that
 * starts it.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class Muxer {
    private MediaMuxer muxer;
    int expectedTracks;
    boolean started;
    Object lock;
    int trackCount;
    private int pendingSignals;

    public Muxer(String output) throws IOException {
        this.expectedTracks = 2;
        this.started = false;
        this.lock = new Object();
        this.trackCount = 0;
        muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public final synchronized void start() {
        // Example with two expected tracks: the first addTrack leaves the count at 1, so start
        // does nothing; the second makes it 2 and starts.
        if (this.trackCount == this.expectedTracks && !this.started) {
            muxer.start();
            this.started = true;
        }
    }

    public final synchronized void finishTrack() {
        this.trackCount--;
        if (this.trackCount <= 0) {
            muxer.stop();
        }
    }

    public final synchronized int addTrack(MediaFormat format) {
        int trackIdx = muxer.addTrack(format);
        this.trackCount++;
        return trackIdx;
    }

    /**
     * Returns without consuming a signal if interrupted.
     */
    public final void await() {
        synchronized (lock) {
            try {
                while (this.pendingSignals == 0) {
                    this.lock.wait();
                }
                this.pendingSignals--;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    public final synchronized boolean isStarted() {
        return this.started;
    }

    public final void signal() {
        synchronized (lock) {
            this.pendingSignals++;
            this.lock.notify();
        }
    }

    public final void writeSample(int trackIdx, ByteBuffer data, MediaCodec.BufferInfo info) {
        muxer.writeSampleData(trackIdx, data, info);
    }

    public final synchronized void release() {
        if (this.trackCount <= 0) {
            muxer.release();
        }

    }
}
