/*
 * Describes the upload-target table and opens the SQLite file that holds it, by extending
 * Android's SQLiteOpenHelper. The nested Database class supplies the file, table and column names
 * used by the create statement here and by DbManager's ContentValues and cursor reads, so all of
 * them must name the same columns. The schema version given to the framework is fixed at 1, so
 * onCreate builds the table the first time the file is opened, and onUpgrade is reached only when
 * that number is raised.
 */
package jp.co.dalrizo.openrec.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.dalrizo.openrec.util.LogUtils;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Log tag that onCreate passes to LogUtils.
     */
    static final String TAG = "DBHelper";

    /**
     * Builds the single table with IF NOT EXISTS, so running it against a file that already has
     * the table changes nothing. Flags, counts, result codes and type codes are INTEGER columns,
     * and identifiers, tags and keys are TEXT, matching the getInt and getString calls in
     * DbManager's readers. A new column must be added here, in Database, in both ContentValues
     * builders, in both cursor readers and as a field of UploadTargetsData, or writes and reads
     * will disagree with the table.
     */
    private static final String CREATE_TABLE_UPLOAD_TABLE_SQL =
          "create TABLE IF NOT EXISTS " + Database.TABLE_UPLOAD_TARGETS + "("
        + Database.COLUMN_MOVIE_ID + " TEXT　UNIQUE,"
        + Database.COLUMN_REFERENCE_ID + " TEXT,"
        + Database.COLUMN_HALF_VIDEO_MD5 + " TEXT,"
        + Database.COLUMN_TWITTER_FLAG + " INTEGER,"
        + Database.COLUMN_FACEBOOK_FLAG + " INTEGER,"
        + Database.COLUMN_OPENREC_FLAG + " INTEGER,"
        + Database.COLUMN_YOUTUBE_FLAG + " INTEGER,"
        + Database.COLUMN_NICONICO_FLAG + " INTEGER,"
        + Database.COLUMN_METATAGS + " TEXT,"
        + Database.COLUMN_RETRY_COUNT + " INTEGER,"
        + Database.COLUMN_RESULT_ORIGINAL_THUMB + " INTEGER,"
        + Database.COLUMN_RESULT_BIG_THUMB + " INTEGER,"
        + Database.COLUMN_RESULT_MIDDLE_THUMB + " INTEGER,"
        + Database.COLUMN_RESULT_SMALL_THUMB + " INTEGER,"
        + Database.COLUMN_RESULT_VIDEO + " INTEGER,"
        + Database.COLUMN_RESULT_SUBVIDEO + " INTEGER,"
        + Database.COLUMN_RESULT_API + " INTEGER,"
        + Database.COLUMN_RESULT_API_TPY + " INTEGER,"
        + Database.COLUMN_RESULT_VIDEO_NICONICO + " INTEGER,"
        + Database.COLUMN_RESULT_VIDEO_YOUTUBE + " INTEGER,"
        + Database.COLUMN_YOUTUBE_VIDEO_ID + " TEXT,"
        + Database.COLUMN_SUBVIDEO_TYPE + " INTEGER,"
        + Database.COLUMN_METADATA + " TEXT,"
        + Database.COLUMN_FILE_NAME_PREFIX + " TEXT,"
        + Database.COLUMN_INITIAL_UPLOADING_STATUS + " INTEGER,"
        + Database.COLUMN_VIDEO_UNIQUE_KEY + " TEXT"
        + " )";

    /**
     * Name constants are public and static so that DbManager can import them and build SQL,
     * ContentValues keys and cursor lookups from the same strings that create the table.
     */
    public static class Database {
        /**
         * File name handed to SQLiteOpenHelper, which places the file in the app's private
         * database directory.
         */
        public static final String DBNAME = "openrec.db";
        public static final String TABLE_UPLOAD_TARGETS = "openrec_upload_targets";
        // DB参照カラム名
        public static final String COLUMN_MOVIE_ID = "movie_id"; // ムービーID
        public static final String COLUMN_REFERENCE_ID = "reference_id"; // 参照用ID*
        public static final String COLUMN_HALF_VIDEO_MD5 = "video_md5"; // ファイルチェックHALFMD5
        public static final String COLUMN_TWITTER_FLAG = "twitter_flag"; // Twitter共有フラグ
        public static final String COLUMN_FACEBOOK_FLAG = "facebook_flag"; // FBシェアフラグ
        public static final String COLUMN_OPENREC_FLAG = "openrec_flag"; // OPENRECシェアフラグ
        public static final String COLUMN_YOUTUBE_FLAG = "youtube_flag"; // youtubeシェアフラグ
        public static final String COLUMN_NICONICO_FLAG = "niconico_flag"; // ニコニコ動画シェアフラグ
        public static final String COLUMN_METATAGS = "metatags"; // 付加情報

        public static final String COLUMN_RETRY_COUNT = "retry_count"; // リトライ可能回数*
        public static final String COLUMN_RESULT_ORIGINAL_THUMB = "result_original_thumb"; // サムネイル
                                                                                           // UPLOAD結果(Original)*
        public static final String COLUMN_RESULT_BIG_THUMB = "result_big_thumb"; // サムネイル
                                                                                 // UPLOAD結果(Big)*
        public static final String COLUMN_RESULT_MIDDLE_THUMB = "result_middle_thumb"; // サムネイル
                                                                                       // UPLOAD結果(middle)*
        public static final String COLUMN_RESULT_SMALL_THUMB = "result_small_thumb"; // サムネイル
                                                                                     // UPLOAD結果(small)*
        public static final String COLUMN_RESULT_VIDEO = "result_video"; // INESTOR-* UPLOAD処理
                                                                         // UPLOADRESULT*(メイン動画)
        public static final String COLUMN_RESULT_SUBVIDEO = "result_subvideo"; // INESTOR-* UPLOAD処理
                                                                               // UPLOADRESULT*(サブ動画)
        public static final String COLUMN_RESULT_API = "notify_upload_api_result"; // rec-* API実行処理
                                                                                   // 結果
        public static final String COLUMN_RESULT_API_TPY = "notify_upload_api_result_tpy";
        public static final String COLUMN_RESULT_VIDEO_NICONICO = "result_video_niconico"; // ニコニコ動画
                                                                                           // UPLOAD処理
                                                                                           // 結果
        public static final String COLUMN_RESULT_VIDEO_YOUTUBE = "result_video_youtube"; // YouTube
                                                                                         // UPLOAD処理
                                                                                         // 結果
        public static final String COLUMN_YOUTUBE_VIDEO_ID= "youtube_video_id"; // YouTube　ビデオID
        public static final String COLUMN_SUBVIDEO_TYPE = "subvideo_type"; // サブ動画区分
        public static final String COLUMN_METADATA = "meta_data"; // metadata
        public static final String COLUMN_FILE_NAME_PREFIX = "file_name_prefix"; // ファイル名プレフィックス
        public static final String COLUMN_INITIAL_UPLOADING_STATUS = "initial_uploading_status"; // 初回アップロード進行中状態
        public static final String COLUMN_VIDEO_UNIQUE_KEY = "video_unique_key"; // ビデオアップロードユニークキー
    }

    /**
     * Passes a null cursor factory and version 1. Nothing is opened here: SQLiteOpenHelper creates
     * or opens the file only on the first getReadableDatabase or getWritableDatabase call, which
     * DbManager makes.
     */
    public DBHelper(Context context) {
        super(context, Database.DBNAME, null, 1);
    }

    /**
     * The framework calls this once, when the file is first created, and wraps it in its own
     * transaction, so an exception from the create statement rolls back and leaves no version
     * stamped on the file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtils.LOGD(TAG, "onCreate");
        db.execSQL(CREATE_TABLE_UPLOAD_TABLE_SQL);
    }

    /**
     * The framework calls this only when the version stored in the file is lower than the one
     * passed to the constructor; while the constructor passes 1, a file created by this helper
     * does not reach it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
    }

}
