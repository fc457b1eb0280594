// The display's part for surfaces (android.view.ViewRootImpl's traversal, on Robolectric's shadow of it):
// as on a device, once a window is laid out, each SurfaceView and TextureView in it that shows with a size
// gets its surface. A SurfaceView's holder (Robolectric's ShadowSurfaceView's; its canvas draws nowhere)
// tells its callbacks surfaceCreated, then surfaceChanged with the requested format and the view's size,
// and surfaceDestroyed when the view leaves the window. A TextureView gets a SurfaceTexture and its
// listener hears onSurfaceTextureAvailable with the view's size (Robolectric makes no hardware layer,
// where a device makes it); on detach the platform's own code tells the listener it is destroyed.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = ViewRootImpl.class, isInAndroidSdk = false)
public class ShadowDisplay extends ShadowViewRootImpl {
	/** the SurfaceViews of this window whose surface exists */
	private final Set<SurfaceView> surfaces = Collections.newSetFromMap(new WeakHashMap<SurfaceView, Boolean>());

	@Implementation
	protected void performTraversals() {
		reflector(TraversalReflector.class, realObject).performTraversals();
		for (SurfaceView view : new ArrayList<SurfaceView>(surfaces)) {
			// Only leaving the window or moving to another one destroys the surface here; on a
			// device, hiding the view destroys it too.
			if (!view.isAttachedToWindow() || view.getRootView() != realObject.getView()) {
				destroy(view);
			}
		}
		if (realObject.getView() != null) {
			create(realObject.getView());
		}
	}

	@Implementation
	protected void dispatchDetachedFromWindow() {
		for (SurfaceView view : new ArrayList<SurfaceView>(surfaces)) {
			destroy(view);
		}
		reflector(TraversalReflector.class, realObject).dispatchDetachedFromWindow();
	}

	private void create(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				create(((ViewGroup) view).getChildAt(i));
			}
		}
		if (!view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
			return;
		}
		// A view already in the set is skipped, so a later resize sends no surfaceChanged; a
		// device's SurfaceView reports each new size.
		if (view instanceof SurfaceView && surfaces.add((SurfaceView) view)) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
			}
			holder.emitSurfaceChanged(holder.getRequestedFormat(), view.getWidth(), view.getHeight());
		} else if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() == null) {
			TextureView texture = (TextureView) view;
			SurfaceTexture surface = new SurfaceTexture(false);
			texture.setSurfaceTexture(surface);
			if (texture.getSurfaceTextureListener() != null) {
				texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
			}
		}
	}

	private void destroy(SurfaceView view) {
		surfaces.remove(view);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceDestroyed(holder);
		}
	}

	@ForType(ViewRootImpl.class)
	interface TraversalReflector {
		@Direct
		void performTraversals();

		@Direct
		void dispatchDetachedFromWindow();
	}
}
