/*
 * Sends messages under the "openrec" tag at error, debug or warn level, but only while
 * RecordConfig.debugEnabled is true; a null message is logged as an empty string.
 */
package unnamed;

import android.util.Log;

public final class Logger
{

    public static void error(String errorMessage)
    {
        if(RecordConfig.debugEnabled)
        {
            Log.e("openrec", errorMessage == null ? "" : errorMessage);
        }
    }

    public static void debug(String debugMessage)
    {
        if(RecordConfig.debugEnabled)
        {
            Log.d("openrec", debugMessage == null ? "" : debugMessage);
        }
    }

    public static void warn(String warnMessage)
    {
        if(RecordConfig.debugEnabled)
        {
            Log.w("openrec", warnMessage == null ? "" : warnMessage);
        }
    }

}
