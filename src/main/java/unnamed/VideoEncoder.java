/*
 * Sets up a surface-input H.264 encoder and an MP4 Muxer for one output file, then moves encoded
 * output into the muxer on each drainEncoder call. The muxer expects two tracks with default
 * settings and one otherwise, so a lone video track can start it by itself. Between frames
 * drainEncoder also checks file size and free storage and asks the recorder to stop when limits
 * are hit; a final call with endOfStream true signals the encoder and drains until its
 * end-of-stream buffer.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.StatFs;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.dalrizo.openrec.Openrec;

/**
 * Encodes frames drawn onto inputSurface as H.264 and writes them to a muxer track. idle keeps
 * drainEncoder from running twice at once.
 */
public final class VideoEncoder {
    private int trackIndex;
    public MediaCodec codec;
    public Surface inputSurface;
    public Muxer muxer;
    private MediaCodec.BufferInfo bufferInfo;
    private File outputFile;
    public boolean idle;

    public VideoEncoder(int width, int height, File outputFile) throws IOException {
        this.idle = true;
        this.outputFile = null;
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.outputFile = outputFile;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger("color-format",   MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger("bitrate", RecordConfig.bitRate);
        format.setInteger("frame-rate", RecordConfig.frameRate);
        format.setInteger("i-frame-interval", RecordConfig.iFrameInterval);
        Logger.debug("format: " + format);
        this.codec = MediaCodec.createEncoderByType("video/avc");
        this.codec.configure(format, null, null,  MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created after configure and before start.
        this.inputSurface = this.codec.createInputSurface();
        this.codec.start();
        this.muxer = new Muxer(outputFile.toString());
        if(RecordConfig.useDefaultSettings) {
            this.muxer.expectedTracks = 2;
        } else {
            this.muxer.expectedTracks = 1;
        }

        // Stays -1 until the encoder reports its output format and the track is added.
        this.trackIndex = -1;
    }

    public final void drainEncoder(boolean endOfStream) {
        if (this.idle) {
            this.idle = false;
            Logger.debug("drainEncoder(" + endOfStream + ")");
            String logMsg;
            if (endOfStream) {
                Logger.debug("sending EOS to encoder");
                this.codec.signalEndOfInputStream();
            } else {
                // stop recording when the file grows too large or storage runs low
                long fileSize = this.outputFile.length();
                String path = Environment.getExternalStorageDirectory().getPath();   // プライマリストレージ
                File dir = new File(path);
                StatFs stat = new StatFs(dir.getPath());
                // Four blocks are held back. Example: 4096-byte blocks with 25604 available give
                // 4096 × 25600 = 104857600, which meets the 100 MiB floor and stops recording; the
                // file limit 1073741824 is 1 GiB.
                long availableSpace = stat.getBlockSize() * (stat.getAvailableBlocks() - 4L);
                if (fileSize >= 1073741824L || availableSpace <= 104857600L) {
                    // Draining still continues for this call after the stop request.
                    Openrec.stopRecording();
                }
            }

            ByteBuffer[] encoderOutputBuffers = this.codec.getOutputBuffers();

            while (true) {
                // Waits up to 10 ms (10000 µs) for an output buffer.
                int encoderStatus = this.codec.dequeueOutputBuffer(this.bufferInfo, 10000L);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Without end of stream, an empty queue ends this pass; with it, the loop
                    // keeps polling until the end-of-stream buffer appears.
                    if (!endOfStream) {
                        break;
                    }
                    Logger.debug("no output available, spinning to await EOS");
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = this.codec.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = this.codec.getOutputFormat();
                    Logger.debug("encoder output format changed: " + newFormat);
                    // Adds the video track once its format is known, then tries to start the
                    // muxer; if the other track has not been added yet this thread blocks in await
                    // until that track starts the muxer and signals, otherwise it signals a
                    // possibly waiting track.
                    this.trackIndex = this.muxer.addTrack(newFormat);
                    this.muxer.start();
                    if (!this.muxer.isStarted()) {
                        this.muxer.await();
                    } else {
                        this.muxer.signal();
                    }
                } else if (encoderStatus < 0) {
                    logMsg = "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus;
                    Logger.warn(logMsg);
                } else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger.debug("ignoring BUFFER_FLAG_CODEC_CONFIG");
                        // Zero size makes the write below skip codec config data.
                        this.bufferInfo.size = 0;
                    }

                    if (this.bufferInfo.size != 0) {
                        // Position and limit restrict the write to the valid bytes, from offset to
                        // offset + size.
                        encodedData.position(this.bufferInfo.offset);
                        encodedData.limit(this.bufferInfo.offset + this.bufferInfo.size);
                        logMsg = "mBufferInfo.offset : " + this.bufferInfo.offset + " , mBufferInfo.size : " + this.bufferInfo.size + " , " + this.bufferInfo.presentationTimeUs;
                        Logger.debug(logMsg);
                        this.muxer.writeSample(this.trackIndex, encodedData, this.bufferInfo);
                        Logger.debug("sent " + this.bufferInfo.size + " bytes to muxer, ts=" + this.bufferInfo.presentationTimeUs);
                    }

                    // The buffer goes back to the codec without rendering, whether or not it was
                    // written.
                    this.codec.releaseOutputBuffer(encoderStatus, false);
                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            logMsg = "reached end of stream unexpectedly";
                            Logger.warn(logMsg);
                        } else {
                            logMsg = "end of stream reached";
                            Logger.debug(logMsg);
                        }
                        break;
                    }
                }
            }

            this.idle = true;
        }
    }
}
