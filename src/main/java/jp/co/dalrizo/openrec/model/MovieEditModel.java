/*
 * Holds a clip's edit range (start, stop, current position, recorded flag) and, through static
 * helpers, the file paths and preference entries of one recording session, all kept in the private
 * "db_openrec" SharedPreferences file. Output file names are built from the session timestamp
 * stored under "openrec_record_start_time", and their directory comes from "openrec_record_path".
 * Both keys are read here but never written by this class, so they must be in place before paths
 * are computed, saved or deleted. Instance state survives restarts through save and load, which
 * use the movie_edit_* keys.
 */
package jp.co.dalrizo.openrec.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;

public class MovieEditModel implements Serializable {

    /**
     * Values for the setting stored by setPlayingRecType; getPlayingRecType returns GAME_ONLY when
     * nothing has been stored.
     */
    public static final int PLAYING_REC_TYPE_GAME_ONLY = 0;
    public static final int PLAYING_REC_TYPE_ADD_FACE_CAMERA = 1;
    public static final int PLAYING_REC_TYPE_ADD_VOICE = 2;
    /**
     * -1 in both start and stop means no range is set; isPrepared and resetRange rely on that
     * sentinel.
     */
    private int mStartTime = -1;
    private int mStopTime = -1;
    private int mCurrentTime = 0;
    private boolean mRecorded = false;
    private static final String KEY_START_TIME = "movie_edit_start_time";
    private static final String KEY_STOP_TIME = "movie_edit_stop_time";
    private static final String KEY_CURRENT_TIME = "movie_edit_current_time";
    private static final String KEY_RECORDED = "movie_edit_recorded";
    private static final String KEY_PLAYING_REC_TYPE = "movie_edit_playing_rec_type";
    private static final String PRE_TARGET_APP_DEVICE_FILE_PATH = "/data/data";
    private static final String EXTERNAL_ORIGINAL_DIR_NAME = "OPENREC";

    public int getStartTime() {
        return mStartTime;
    }

    public int getStopTime() {
        return mStopTime;
    }

    public int getCurrentTime() {
        return mCurrentTime;
    }

    /**
     * True when either bound has been set, so a range with only a start (stop still -1) already
     * counts as prepared.
     */
    public boolean isPrepared() {
        return mStartTime != -1 || mStopTime != -1;
    }


    public void resetRange() {
        mStartTime = -1;
        mStopTime = -1;
    }

    /**
     * Selects the whole clip with start 0 and stop at the full duration, leaving the current
     * position unchanged.
     */
    public void prepare(int duration) {
        mStartTime = 0;
        mStopTime = duration;
    }

    public void setCurrentTime(int currentTime) {
        mCurrentTime = currentTime;
    }

    public void setRange(int start, int stop, int current) {
        mStartTime = start;
        mStopTime = stop;
        mCurrentTime = current;
    }

    public void setRecorded(boolean recorded) {
        mRecorded = recorded;
    }

    public boolean isRecorded() {
        return mRecorded;
    }

    public static String getVideoPath(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        return prefs.getString("openrec_record_path", null);
    }

    /**
     * The three names come from the stored timestamp, so this has to run before
     * deleteTimestampOfPref; the game file is not removed here, only by clearGamePath.
     */
    public static void deleteRecFiles(Context context) {
        new File(getOutputFilePath(context, MovieEditModel.RecType.MOVIE)).delete();
        new File(getOutputFilePath(context, MovieEditModel.RecType.VOICE)).delete();
        new File(getOutputFilePath(context, MovieEditModel.RecType.MOVIE_PLAYING)).delete();

        deleteRecPath(context);
    }

    public static void deleteRecPath(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("openrec_game_movie_path");
        editor.remove("openrec_facecam_movie_path");
        editor.remove("openrec_voice_data_path");
        editor.remove("openrec_playing_facecam_movie_path");
        editor.apply();
    }


    /**
     * Returns null when no session timestamp is stored; the path builders then concatenate it,
     * giving file names that begin with "null".
     */
    public static String getTimestampFromPref(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        String timeStamp = prefs.getString("openrec_record_start_time", null);
        return timeStamp;
    }

    public static void deleteTimestampOfPref(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("openrec_record_start_time");
        editor.apply();
    }

    /**
     * MOVIE maps to _facecam, VOICE to _voice, and any other type, MOVIE_PLAYING included, to
     * _playing_facecam.
     */
    public static String getOutputFilePath(Context context, RecType recType) {
        String timeStamp = getTimestampFromPref(context);
        String fileName;

        if (recType == RecType.MOVIE) {
            fileName = timeStamp + "_facecam.mp4";
        } else if (recType == RecType.VOICE) {
            fileName = timeStamp + "_voice.mp4";
        } else {
            fileName = timeStamp + "_playing_facecam.mp4";
        }

        return getOutputFilePathInternal(context, fileName);
    }

    public static String getGameOutputFilePath(Context context) {
        String timeStamp = getTimestampFromPref(context);
        return getOutputFilePathInternal(context, timeStamp + "_game.mp4");
    }

    public static String getDownRateOutputFilePath(Context context) {
        String timeStamp = getTimestampFromPref(context);
        return getOutputFilePathInternal(context, timeStamp + "_downrate.mp4");
    }


    /**
     * The directory is the stored record path minus its last segment; when that path is missing,
     * empty, or has no separator after its first character, it falls back to
     * <external>/OPENREC/<package name with dots as underscores>. Example:
     * "/data/data/com.example.game/files/a.mp4" becomes
     * "<external>/OPENREC/com_example_game/files/a_mp4", and dropping the last segment leaves
     * ".../com_example_game/files".
     */
    public static String getOutputFilePathInternal(Context context, String fileName) {
        File dir = null;
        // Paths under /data/data are mapped onto the external OPENREC directory
        String videoDir = MovieEditModel.getVideoPath(context);
        if (videoDir != null && videoDir.length() > 0) {
            if (videoDir.startsWith(PRE_TARGET_APP_DEVICE_FILE_PATH)) {
                String tempPath = Environment.getExternalStorageDirectory() + File.separator + EXTERNAL_ORIGINAL_DIR_NAME + File.separator +
                        videoDir.substring(PRE_TARGET_APP_DEVICE_FILE_PATH.length());
                // The doubled separator comes from joining OPENREC with a remainder that starts
                // with "/"; dots are replaced across the whole rebuilt string, the external
                // storage part included.
                videoDir = tempPath.replace(File.separator + File.separator, File.separator).replace(".", "_");
            }
            int idx = videoDir.lastIndexOf(File.separator);
            if (idx > 0) {
                videoDir = videoDir.substring(0, idx);
                dir = new File(videoDir);
            }
        }
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory(), (EXTERNAL_ORIGINAL_DIR_NAME + File.separator + context.getApplicationInfo().packageName).replace(".", "_"));
        }

        File file = new File(dir, fileName);
        // Creates the directory so callers can write to the returned path; fileName is appended as
        // given, without dot replacement.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * Stores, under the key matching the type, the same path getOutputFilePath returns, so the
     * saved path follows whatever timestamp is stored at the moment of the call.
     */
    public static void savePath(Context context, RecType recType) {
        String key;
        if (recType == RecType.MOVIE) {
            key = "openrec_facecam_movie_path";
        } else if (recType == RecType.VOICE) {
            key = "openrec_voice_data_path";
        } else {
            key = "openrec_playing_facecam_movie_path";
        }

        SharedPreferences prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, getOutputFilePath(context, recType));
        editor.apply();
    }

    public static void saveGamePath(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("openrec_game_movie_path", getGameOutputFilePath(context));
        editor.apply();
    }

    /**
     * The file path is recomputed from the timestamp rather than read back from the stored entry,
     * so it matches what saveGamePath stored only while the timestamp is unchanged.
     */
    public static void clearGamePath(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);

        new File(getGameOutputFilePath(context)).delete();

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("openrec_game_movie_path");
        editor.apply();
    }

    /**
     * commit writes synchronously, so the values are on disk when save returns; the other writers
     * here use apply.
     */
    public void save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(KEY_START_TIME, mStartTime);
        editor.putInt(KEY_STOP_TIME, mStopTime);
        editor.putInt(KEY_CURRENT_TIME, mCurrentTime);
        editor.putBoolean(KEY_RECORDED, mRecorded);

        editor.commit();
    }

    /**
     * Missing keys fall back to -1 for all three times, so after a load with nothing saved the
     * current time is -1, while a new instance starts at 0.
     */
    public void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        mStartTime = prefs.getInt(KEY_START_TIME, -1);
        mStopTime = prefs.getInt(KEY_STOP_TIME, -1);
        mCurrentTime = prefs.getInt(KEY_CURRENT_TIME, -1);
        mRecorded = prefs.getBoolean(KEY_RECORDED, false);
    }

    /**
     * Uses the application context, so the preferences reached do not depend on which Context is
     * passed.
     */
    public static void setPlayingRecType(Context context, int type) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(KEY_PLAYING_REC_TYPE, type);
        edit.commit();
    }

    public static int getPlayingRecType(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        return prefs.getInt(KEY_PLAYING_REC_TYPE, PLAYING_REC_TYPE_GAME_ONLY);
    }

    @Override
    public String toString() {
        return "MovieEditModel{" +
                "mStartTime=" + mStartTime +
                ", mStopTime=" + mStopTime +
                ", mRecorded=" + mRecorded +
                '}';
    }

    /**
     * Selects the file suffix in getOutputFilePath and the preference key in savePath.
     */
    public enum RecType {
        VOICE, MOVIE, MOVIE_PLAYING
    }
}
