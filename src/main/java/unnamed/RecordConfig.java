/*
 * Holds process-wide recording settings and a timer that subtracts paused time from encoder
 * timestamps. beginPause and endPause add up the paused spans, getElapsedTime uses the first
 * timestamp it sees as time zero, and resetTimer clears all three values for the next recording.
 */
package unnamed;

public final class RecordConfig
{
    public static boolean debugEnabled = false;
    public static boolean useDefaultSettings = true;
    public static int     recordingState = 1;
    public static boolean paused = false;
    public static int     frameRate = 30;
    public static int     iFrameInterval = 1;
    public static int     bitRate = 2500000;
    public static int     sampleRate = 44100;
    public static String  outputPath;
    public static String  outputName;
    static String         tempFile;
    static String         deviceListUrlPrefix;
    static String         tempDir;
    static int            channelCount = 2;
    static boolean        stopping = false;
    private static long   startTime = 0;
    private static long   pauseStartTime = 0;
    private static long   pausedDuration = 0;
    public static int     frameCounter = 0;
    public static int     droppedFrames = 0;
    static String         gameEngineName = "XXX";
    static float          gameEngineVersion = 1.0f;

    public static void beginPause()
    {
        pauseStartTime = System.nanoTime();
    }

    public static void endPause()
    {
        // Without an earlier beginPause, nothing is added.
        if(pauseStartTime != 0)
        {
            long durationNanos = System.nanoTime() - pauseStartTime;
            pausedDuration += durationNanos;
            pauseStartTime = 0;
        }
    }

    /**
     * Example: the first call with 1,000,000 ns sets the start. A later call with 5,000,000 ns
     * after 200,000 ns of pause returns 3,800,000. A timestamp of exactly 0 would not be kept as
     * the start.
     */
    public static long getElapsedTime(long presentationTimeNs)
    {
        if(startTime == 0)
        {
            startTime = presentationTimeNs;
        }
        return presentationTimeNs - startTime - pausedDuration;
    }

    public static void resetTimer()
    {
        startTime = 0;
        pauseStartTime = 0;
        pausedDuration = 0;
    }
}
