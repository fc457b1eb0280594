// Stand-in for cocos2d-x's Java library (org.cocos2dx.lib.Cocos2dxBitmap), which no Maven registry serves.
// Only the member the game shell calls: the engine draws text through the context kept here.
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxBitmap {
    private static Context sContext;

    public static void setContext(final Context pContext) {
        // Called from the activity's constructor: only keep the reference.
        sContext = pContext;
    }
}
