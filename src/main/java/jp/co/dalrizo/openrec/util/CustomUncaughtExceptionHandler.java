/*
 * Wraps the process's default uncaught-exception handler so each crash is logged before the
 * earlier handler sees it. The constructor captures whatever handler is installed at that moment.
 * If that handler is an instance of this class, it takes the handler that instance wrapped
 * instead, so repeated installs do not stack up.
 */
package jp.co.dalrizo.openrec.util;

/**
 * Logs an uncaught exception, then hands it on to the handler it replaces.
 */
public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = LogUtils.makeLogTag(CustomUncaughtExceptionHandler.class);
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public CustomUncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // 画面を開くたびに置き換えられるので、連鎖させずに元のハンドラへ渡す
        if (handler instanceof CustomUncaughtExceptionHandler) {
            handler = ((CustomUncaughtExceptionHandler) handler).mDefaultHandler;
        }
        mDefaultHandler = handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtils.LOGE(TAG, "uncaught exception in " + thread.getName(), ex);
        // With no earlier handler, the exception is only logged.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
