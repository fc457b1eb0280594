// Completes Robolectric's MediaCodec shadow for a surface-input encoder (the recording's H.264
// encoder): Robolectric 4.18.1 answers createInputSurface with null and ignores
// signalEndOfInputStream. Here the encoder gets a Surface, and as on a device each swap of an EGL
// window surface made on it (ShadowEncoderEgl) gives the encoder one frame: a plain one, whole 24-bit
// RGB at the configured size (the renderer stand-in draws nothing), as the muxer stand-in's video
// track takes it, flagged a key frame at the format's KEY_I_FRAME_INTERVAL. The end of stream comes
// out as the codec's last buffer. The rest is Robolectric's shadow: it passes each queued input
// buffer through unchanged as an output buffer.
package host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class ShadowSurfaceMediaCodec extends ShadowMediaCodec {
	/** the encoder each input surface feeds */
	private static final Map<Surface, MediaCodec> encoders = new WeakHashMap<Surface, MediaCodec>();

	@RealObject
	private MediaCodec codec;
	/** the time from which the next frame is a key frame */
	private long nextKeyUs = Long.MIN_VALUE;

	@Implementation
	protected Surface createInputSurface() {
		// Robolectric's buffers are 512 bytes: each takes a frame here. The input buffers are one
		// zeroed frame that nothing writes, so each queued frame is plain.
		MediaFormat format = codec.getInputFormat();
		int frame = format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 3;
		ByteBuffer plain = ByteBuffer.allocateDirect(frame).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer[] in = ReflectionHelpers.getField(this, "inputBuffers");
		ByteBuffer[] out = ReflectionHelpers.getField(this, "outputBuffers");
		for (int i = 0; i < in.length; i++) {
			in[i] = plain;
			out[i] = ByteBuffer.allocateDirect(frame).order(ByteOrder.LITTLE_ENDIAN);
		}
		Surface surface = new Surface(new SurfaceTexture(false));
		synchronized (encoders) {
			encoders.put(surface, codec);
		}
		return surface;
	}

	/** The encoder whose input surface this is, or null. */
	static MediaCodec encoderOf(Object surface) {
		synchronized (encoders) {
			return encoders.get(surface);
		}
	}

	/**
	 * One plain frame into the encoder at the given time; none while the codec has no free buffer.
	 * As a device's encoder, the first frame is a key frame, then one each KEY_I_FRAME_INTERVAL seconds.
	 */
	static void frame(MediaCodec codec, long timeUs) {
		int index = codec.dequeueInputBuffer(0);
		if (index >= 0) {
			ShadowSurfaceMediaCodec shadow = Shadow.extract(codec);
			int flags = 0;
			if (timeUs >= shadow.nextKeyUs) {
				flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
				shadow.nextKeyUs = timeUs + (long) (codec.getInputFormat().getNumber(MediaFormat.KEY_I_FRAME_INTERVAL).floatValue() * 1000000L);
			}
			codec.queueInputBuffer(index, 0, codec.getInputBuffer(index).capacity(), timeUs, flags);
		}
	}

	@Implementation
	protected void signalEndOfInputStream() {
		int index = codec.dequeueInputBuffer(0);
		codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
	}
}
