// Engine stand-in: the native methods of ScarletNativeActivity, as the engine implements them.
// nativeNotify runs the game thread's part at once (processPendingRunnables on the engine's activity);
// the other callbacks are recorded and printed through Engine.
package host;

import com.zalsaria.scarlet.ScarletNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ScarletNativeActivity.class)
public class ShadowScarletNativeActivity extends ShadowNativeActivity {

    @Implementation
    protected static void nativeNotify() {
        Engine.record("nativeNotify");
        ((ScarletNativeActivity) sEngineActivity).processPendingRunnables();
    }

    @Implementation
    protected void nativeHostRequest(String url) {
        Engine.record("nativeHostRequest " + url);
    }

    @Implementation
    protected static void nativeNotifyPurchaseStatus(int code) {
        Engine.record("nativeNotifyPurchaseStatus " + code);
    }
}
