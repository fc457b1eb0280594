// Completes Robolectric's MediaCodec shadow for a surface-input encoder (the recording's H.264
// encoder): Robolectric 4.18.1 answers createInputSurface with null and ignores
// signalEndOfInputStream. Here the encoder gets a Surface (what is drawn into it reaches no codec on
// the host) and the end of stream comes out as the codec's last buffer. The rest is Robolectric's
// shadow: it passes each queued input buffer through unchanged as an output buffer.
package host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowSurfaceMediaCodec extends ShadowMediaCodec {
	@RealObject
	private MediaCodec codec;

	@Implementation
	protected Surface createInputSurface() {
		return new Surface(new SurfaceTexture(false));
	}

	@Implementation
	protected void signalEndOfInputStream() {
		int index = codec.dequeueInputBuffer(0);
		codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
	}
}
