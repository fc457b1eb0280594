// Engine stand-in: the native method of cocos2d-x's Cocos2dxHelper that hands the edit box's text to
// the engine; recorded and printed through Engine.
package host;

import java.nio.charset.StandardCharsets;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Cocos2dxHelper.class)
public class ShadowCocos2dxHelper {

    @Implementation
    protected static void nativeSetEditTextDialogResult(byte[] bytes) {
        Engine.record("nativeSetEditTextDialogResult " + new String(bytes, StandardCharsets.UTF_8));
    }
}
