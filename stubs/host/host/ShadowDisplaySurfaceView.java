// The display's part for android.view.SurfaceView: as on a device, the surface is created when the view is
// attached and first drawn with a size (its holder's callbacks hear surfaceCreated, then surfaceChanged
// with the requested format and the view's size), and destroyed when it is detached. The holder is
// Robolectric's ShadowSurfaceView's (its canvas draws nowhere).
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView view;
	private boolean created;

	@Implementation
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (!view.isAttachedToWindow() || created) {
					view.getViewTreeObserver().removeOnPreDrawListener(this);
				} else if (view.getWidth() > 0 && view.getHeight() > 0) {
					view.getViewTreeObserver().removeOnPreDrawListener(this);
					created = true;
					FakeSurfaceHolder holder = getFakeSurfaceHolder();
					for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
						callback.surfaceCreated(holder);
					}
					holder.emitSurfaceChanged(holder.getRequestedFormat(), view.getWidth(), view.getHeight());
				}
				return true;
			}
		});
	}

	@Implementation
	protected void onDetachedFromWindow() {
		if (created) {
			created = false;
			FakeSurfaceHolder holder = getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				callback.surfaceDestroyed(holder);
			}
		}
		reflector(SurfaceViewReflector.class, view).onDetachedFromWindow();
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		void onDetachedFromWindow();
	}
}
