// Stand-in for cocos2d-x's Java library (org.cocos2dx.lib.Cocos2dxHelper), which no Maven registry serves.
// Keeps the listener given to init() and forwards the engine's calls to it; the text typed into the
// edit box goes back to the engine through the native nativeSetEditTextDialogResult on the GL thread.
package org.cocos2dx.lib;

import android.content.Context;

import java.io.UnsupportedEncodingException;

public class Cocos2dxHelper {
    private static Context sContext;
    private static Cocos2dxHelperListener sCocos2dxHelperListener;

    public static void init(final Context pContext, final Cocos2dxHelperListener pCocos2dxHelperListener) {
        // Called from the activity's constructor: only keep the references.
        sContext = pContext;
        sCocos2dxHelperListener = pCocos2dxHelperListener;
    }

    // Called by the engine through JNI.
    private static void showDialog(final String pTitle, final String pMessage) {
        sCocos2dxHelperListener.showDialog(pTitle, pMessage);
    }

    // Called by the engine through JNI.
    private static void showEditTextDialog(final String pTitle, final String pMessage, final int pInputMode, final int pInputFlag, final int pReturnType, final int pMaxLength) {
        sCocos2dxHelperListener.showEditTextDialog(pTitle, pMessage, pInputMode, pInputFlag, pReturnType, pMaxLength);
    }

    public static void setEditTextDialogResult(final String pResult) {
        try {
            final byte[] bytesUTF8 = pResult.getBytes("UTF8");
            sCocos2dxHelperListener.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeSetEditTextDialogResult(bytesUTF8);
                }
            });
        } catch (UnsupportedEncodingException pUnsupportedEncodingException) {
        }
    }

    private static native void nativeSetEditTextDialogResult(final byte[] pBytes);

    public static interface Cocos2dxHelperListener {
        public void showDialog(final String pTitle, final String pMessage);
        public void showEditTextDialog(final String pTitle, final String pMessage, final int pInputMode, final int pInputFlag, final int pReturnType, final int pMaxLength);
        public void runOnGLThread(final Runnable pRunnable);
    }
}
