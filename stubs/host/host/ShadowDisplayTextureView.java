// The display's part for android.view.TextureView: as on a device, its SurfaceTexture is created when the
// view is attached and first drawn with a size, and its listener hears onSurfaceTextureAvailable with the
// view's size (Robolectric draws no hardware layer, where a device makes it). On detach the platform's
// own code tells the listener onSurfaceTextureDestroyed and releases it.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowDisplayTextureView extends ShadowTextureView {
	@RealObject
	private TextureView view;

	@Implementation
	protected void onAttachedToWindow() {
		reflector(TextureViewReflector.class, view).onAttachedToWindow();
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (!view.isAttachedToWindow() || view.getSurfaceTexture() != null) {
					view.getViewTreeObserver().removeOnPreDrawListener(this);
				} else if (view.getWidth() > 0 && view.getHeight() > 0) {
					view.getViewTreeObserver().removeOnPreDrawListener(this);
					SurfaceTexture surface = new SurfaceTexture(false);
					view.setSurfaceTexture(surface);
					if (view.getSurfaceTextureListener() != null) {
						view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
					}
				}
				return true;
			}
		});
	}

	@ForType(TextureView.class)
	interface TextureViewReflector {
		@Direct
		void onAttachedToWindow();
	}
}
