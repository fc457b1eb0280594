/*
 * Plays media through the platform player while decoding the same file's audio on a worker thread,
 * passing each decoded chunk to a sample-data listener paced to the playback position.
 * setDataSource also feeds a MediaExtractor and selects the audio track; prepare or prepareAsync
 * then starts the decoder and a worker and blocks until it runs. start wakes the worker, seekTo
 * leaves it a position to apply, and stop or release ask it to end, wait until it reports
 * finished, and free the decoder. The running, stopRequested, finished and seek fields are shared
 * with the worker through lock.
 */
package jp.co.dalrizo.openrec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.EncoderSettings;

public class MediaPlayer extends android.media.MediaPlayer implements Runnable {
    public static String LOG_TAG = MediaPlayer.class.getSimpleName();

    private Object lock = new Object();
    private boolean finished = false;
    private boolean stopRequested = false;
    private boolean running = false;
    private int audioTrackIndex = -1;
    private MediaExtractor extractor = new MediaExtractor();
    private MediaCodec codec;
    /**
     * Presentation time in ms of the last decoded chunk; the worker waits while it is ahead of the
     * playback position.
     */
    private long lastSampleTimeMs = 0;
    /**
     * A pending seek in microseconds, or -1 when none is pending.
     */
    private long seekPositionUs = -1;
    private int sampleRate;
    private int channelCount;

    public interface OnMediaPlayerStateListener {
        public void onStart();
        public void onStop();
    }

    public interface OnMediaPlayerSampleDataListener {
        public void onSampleData(MediaPlayer mediaPlayer, byte[] buffer, long position, int frameCount, int channelCount);
    }

    private OnMediaPlayerSampleDataListener sampleDataListener;
    private OnMediaPlayerStateListener stateListener;

    public MediaPlayer() {
        super();
        EncoderSettings.attachPlayer(this);
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        super.setDataSource(fd, offset, length);
        extractor.setDataSource(fd, offset, length);

        int audioTrackIndex = -1;
        MediaExtractor extractor = this.extractor;
        // Every audio track is selected, and the index kept is the last one found.
        for (int i = 0, n = extractor.getTrackCount(); i < n; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio")) {
                audioTrackIndex = i;
                extractor.selectTrack(i);
            }
        }

        this.audioTrackIndex = audioTrackIndex;
        // The platform player already holds the source when this throws.
        if (audioTrackIndex == -1) {
            throw new IllegalStateException("Invalid audio");
        }
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        startDecoding();
    }

    @Override
    public void prepare() throws IOException {
        super.prepare();
        startDecoding();
    }

    private void startDecoding() {
        try {
            // Does nothing when the worker is already running. The codec is started before the
            // thread so the worker finds it ready.
            while (!running) {
                MediaFormat format = this.extractor.getTrackFormat(audioTrackIndex);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // MediaCodec できない場合はエラーとする
                this.codec = MediaCodec.createDecoderByType(mime);
                this.codec.configure(format, null, null, 0);
                this.codec.start();
                int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                this.sampleRate = sampleRate;
                this.channelCount = channelCount;
                this.stopRequested = false;
                this.finished = false;
                new Thread(this).start();

                // Blocks the caller, prepareAsync included, until run() sets running and notifies.
                synchronized(lock) {
                    try {
                        while (!running) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (Throwable t) {
            // Checked exceptions, such as an IOException while creating the decoder, escape
            // unchanged without a throws clause.
            throw sneakyThrow(t);
        }
    }

    @Override
    public void start() {
        // The platform player starts first so isPlaying is already true when the worker wakes and
        // rechecks it.
        super.start();
        if (stateListener != null) {
            stateListener.onStart();
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void stop() {
        if (stateListener != null) {
            stateListener.onStop();
        }
        synchronized (lock) {
            // Setting stopRequested and clearing running before waiting lets the worker leave its
            // loops; wait releases lock so the worker can set finished, and only then is the codec
            // freed.
            stopRequested = true;
            running = false;
            lock.notifyAll();
            while (!finished) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (codec != null) {
                codec.stop();
                codec.release();
                codec = null;
            }
        }
        super.stop();
    }

    @Override
    public void seekTo(int msec) {
        super.seekTo(msec);
        synchronized (lock) {
            // Milliseconds to microseconds, e.g. 1500 ms is 1,500,000 µs. The worker moves the
            // extractor.
            seekPositionUs = (long)msec * 1000;
        }
    }

    @Override
    public void release() {
        // Like stop, this waits for a running worker to finish before releasing the codec.
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
            while (running && !finished) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            running = false;
            if (codec != null) {
                codec.stop();
                codec.release();
                codec = null;
            }
        }
        // The extractor goes only after the wait, since the worker reads from it.
        extractor.release();
        super.release();
    }

    @Override
    public void run() {
        try {
            synchronized (lock) {
                // Setting running and notifying releases the wait in startDecoding.
                running = true;
                lock.notifyAll();
            }

            // Local copies keep the worker using the same codec after stop or release set the
            // field to null.
            MediaCodec codec = this.codec;
            MediaExtractor extractor = this.extractor;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
            while (!stopRequested) {
                synchronized (lock) {
                    // Sleeps while playback is paused or not started; start, stop and release
                    // notify lock.
                    while (!isPlaying()) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                        if (stopRequested) {
                            break;
                        }
                    }
                    // A pending seek moves the extractor to the next sync sample, flushes queued
                    // codec data and restarts pacing from zero.
                    if (seekPositionUs >= 0) {
                        extractor.seekTo(seekPositionUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                        codec.flush();
                        lastSampleTimeMs = 0;
                        seekPositionUs = -1;
                    }
                }

                long currentPosition = getCurrentPosition();
                // A position of 0, as at the start or after playback returns to the beginning,
                // resets pacing so decoding is not held back by a later time.
                if (currentPosition == 0) {
                    lastSampleTimeMs = 0;
                }
                // Keeps decoding about one chunk ahead: if the last chunk ended at 2040 ms and
                // playback is at 2000 ms, the worker sleeps 5 ms at a time until the position
                // reaches 2040.
                if (lastSampleTimeMs > currentPosition) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                boolean dequeued = true;
                int inputBufIndex;
                // A timeout of -1 blocks until an input buffer is free.
                inputBufIndex = codec.dequeueInputBuffer(-1);
                if (inputBufIndex >= 0) {
                    ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];

                    int sampleSize = extractor.readSampleData(dstBuf, 0);
                    // At end of input the extractor rewinds and, when looping, the codec is
                    // flushed; otherwise the input buffer goes back empty. No end-of-stream buffer
                    // is queued, and this pass produces no output.
                    if (sampleSize < 0) {
                        extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
                        if (isLooping()) {
                            codec.flush();
                            dequeued = false;
                        } else {
                            codec.queueInputBuffer(inputBufIndex, 0, 0, 0, 0);
                            dequeued = false;
                        }
                    } else {
                        codec.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                } else {
                    dequeued = false;
                }
                if (!dequeued) {
                    continue;
                }

                // Returns at once with an output buffer or a status code.
                int outputBufIndex = codec.dequeueOutputBuffer(info, 0);

                switch (outputBufIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    codecOutputBuffers = codec.getOutputBuffers();
                    break;

                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    break;

                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;

                default:
                    ByteBuffer buf = codecOutputBuffers[outputBufIndex];

                    final byte[] chunk = new byte[info.size];
                    buf.get(chunk);
                    buf.clear();
                    if (sampleDataListener != null) {
                        // The frame count assumes 2-byte samples: 4096 bytes in stereo is 4096 /
                        // (2 * 2) = 1024 frames.
                        sampleDataListener.onSampleData(this, chunk, getCurrentPosition(), chunk.length / (channelCount * 2), channelCount);
                    }
                    codec.releaseOutputBuffer(outputBufIndex, true);
                    // Microseconds to milliseconds, e.g. 2,040,000 µs becomes 2040 ms, for
                    // comparison with getCurrentPosition.
                    lastSampleTimeMs = info.presentationTimeUs / 1000;
                }

                // info keeps the flags of the last buffer returned, so an end-of-stream flag from
                // the codec ends decoding.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }

            synchronized (lock) {
                finished = true;
                lock.notifyAll();
            }
        } catch (Exception e){
            e.printStackTrace();
            // Any failure still marks the worker finished and notifies, so a stop or release
            // waiting on lock returns.
            synchronized (lock) {
                finished = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * Register a callback to be invoked when sample data is ready to be sent. <br>
     * Callback is called in worker thread.
     */
    public void setOnSampleDataListener(OnMediaPlayerSampleDataListener listener) {
        synchronized (lock) {
            this.sampleDataListener = listener;
        }
    }

    public void setOnStateListener(OnMediaPlayerStateListener listener) {
        synchronized (lock) {
            this.stateListener = listener;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
