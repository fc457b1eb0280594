// Engine stand-in: NativeActivity without native code. onCreate runs only Activity.onCreate (the real
// one looks the engine library up through a BaseDexClassLoader and loads it), and keeps the activity as
// the engine's own reference to it (what the engine receives when its code is loaded).
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    /** The activity the engine runs in (the last one created). */
    static volatile NativeActivity sEngineActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        sEngineActivity = (NativeActivity) realActivity;
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
