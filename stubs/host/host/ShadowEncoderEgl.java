// Completes Robolectric's EGL14 shadow (which gives handles only) and stands in for EGLExt's
// presentation time, for a window surface made on an encoder's input surface: as on a device, each
// eglSwapBuffers of it delivers one frame to that encoder (ShadowSurfaceMediaCodec.frame), at the time
// set by eglPresentationTimeANDROID before it, or at the swap's own time when none was set.
package host;

import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.SystemClock;

import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

@Implements(EGL14.class)
public class ShadowEncoderEgl extends ShadowEGL14 {
	// Robolectric's surfaces all have one handle, so they are told apart by identity
	private static final Map<EGLSurface, MediaCodec> encoders = new IdentityHashMap<EGLSurface, MediaCodec>();
	private static final Map<EGLSurface, Long> times = new IdentityHashMap<EGLSurface, Long>();

	@Implementation
	protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win, int[] attribs, int offset) {
		EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, win, attribs, offset);
		MediaCodec codec = ShadowSurfaceMediaCodec.encoderOf(win);
		if (codec != null) {
			synchronized (encoders) {
				encoders.put(surface, codec);
			}
		}
		return surface;
	}

	@Implementation
	protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		MediaCodec codec;
		Long timeNs;
		synchronized (encoders) {
			codec = encoders.get(surface);
			timeNs = times.remove(surface);
		}
		if (codec != null) {
			ShadowSurfaceMediaCodec.frame(codec, (timeNs != null ? timeNs : SystemClock.elapsedRealtimeNanos()) / 1000L);
		}
		// This always gives true, even for a surface never created or already destroyed; EGL14
		// gives false for such a surface.
		return true;
	}

	@Implementation
	protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		synchronized (encoders) {
			encoders.remove(surface);
			times.remove(surface);
		}
		return true;
	}

	/** EGLExt's presentation time: the time of the surface's next swapped frame. */
	@Implements(EGLExt.class)
	public static class PresentationTime {
		@Implementation
		protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
			synchronized (encoders) {
				times.put(surface, timeNs);
			}
			return true;
		}
	}
}
