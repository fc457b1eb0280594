/*
 * Gives the app one place to read and write the upload-target table, with each row keyed by movie
 * ID. getInstance hands out a shared instance tied to the application context, and every data
 * method first gets a handle from openDataBase, which retries on SQLiteException, then runs one
 * statement, with writes wrapped in a transaction. Rows are copied to and from UploadTargetsData
 * field by field using the column names in DBHelper.Database, so the insert, update and both read
 * paths must change together with the schema. Data methods are synchronized on the instance, and
 * most failures are logged and turned into false or null results.
 */
package jp.co.dalrizo.openrec.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;

import jp.co.dalrizo.openrec.database.DBHelper.Database;
import jp.co.dalrizo.openrec.util.LogUtils;

/**
 * DataBase操作制御（シングルトンクラス）
 * 
 */
public class DbManager {

    private static final String TAG = "DbManager";

    /**
     * Application context this instance was built with; getInstance compares the caller's
     * application context against it to decide whether to reuse the instance.
     */
    private Context mContext;
    /**
     * Helper that owns the database file; one is made per DbManager, and making it does not open
     * the file.
     */
    private DBHelper mHelper;
    /**
     * Handle from the most recent openDataBase call; it is reset to null at the start of each
     * call, so it only ever reflects the latest attempt.
     */
    private SQLiteDatabase mDb;
    /**
     * Lock for creating or replacing sDbManager; it is separate from the instance monitor that the
     * synchronized data methods use.
     */
    private static Object sObject = new Object();
    /**
     * Shared instance, rebuilt whenever getInstance sees a different application context.
     */
    private static DbManager sDbManager = null;

    /**
     * Returns null for a null context. Otherwise the argument is reduced to its application
     * context before the comparison, so an Activity and a Service of the same app, which share one
     * application context, get the same instance.
     */
    public static DbManager getInstance(Context context) {
        if(context == null) return null;

        synchronized (sObject) {
            context = context.getApplicationContext();
            if((sDbManager == null) || (!sDbManager.equalContext(context))) {
                sDbManager = new DbManager(context);
            }
            return sDbManager;
        }
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private DbManager(Context context) {
        mContext = context;
        mHelper = new DBHelper(mContext);
    }

    /**
     * Returns false when no context is stored, which makes getInstance build a fresh instance.
     */
    private boolean equalContext(Context context) {
        return (mContext != null) ? mContext.equals(context) : false;
    }

    /**
     * Makes up to five attempts, sleeping 500 ms after each SQLiteException, so a database that
     * never opens blocks the caller for about 2.5 s (five failed attempts, each followed by a
     * sleep) before null is returned. getReadableDatabase normally yields the same writable handle
     * as getWritableDatabase, which is why the write methods can use what this returns. Exceptions
     * other than SQLiteException are not caught here and go to the caller.
     */
    private SQLiteDatabase openDataBase() {
        mDb = null;
        for (int i = 0; i < 5; i++) {
            try {
                mDb = mHelper.getReadableDatabase();
            } catch (SQLiteException ex) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    LogUtils.LOGD(TAG, "openDataBase", e);
                }
            }
            // Stops at the first successful open, so a handle that opens on the first try costs no
            // sleep at all.
            if (mDb != null) {
                break;
            }
        }
        if (mDb == null) {
            LogUtils.LOGD(TAG, "can not open database.");
        }
        return mDb;
    }

    /**
     * Removes every row whose movie_id equals the argument, inside a transaction. Nothing is
     * returned and all exceptions are caught and logged, so the caller cannot tell a deleted row
     * from no matching row or a database that failed to open. A null movieId becomes the
     * four-letter text "null" through String.valueOf, matching only a row whose movie_id is
     * literally that text.
     */
    public synchronized void deleteDataByMovieId(String movieId) {
        LogUtils.LOGD(TAG, "deleteDataByMovieId:" + movieId);
        try {
            String del = "DELETE "
                    + " FROM " + Database.TABLE_UPLOAD_TARGETS
                    + " WHERE " + Database.COLUMN_MOVIE_ID + " = ?";
            SQLiteDatabase db = openDataBase();
            if (db != null) {
                // endTransaction in the finally commits only when setTransactionSuccessful was
                // reached, so an exception from execSQL leaves the table unchanged.
                db.beginTransaction();
                try {
                    db.execSQL(del, new Object[] { String.valueOf(movieId) });
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (Exception e) {
            LogUtils.LOGD(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Writes one new row holding every field of the argument, movie_id included. The result is
     * true only after insertOrThrow returned a row id and the transaction was marked successful. A
     * constraint violation or any other error makes insertOrThrow throw, and the outer catch logs
     * it and leaves the result false. A null database handle also gives false.
     */
    public synchronized boolean insertUploadTargets(UploadTargetsData uploadTargetData) {
        boolean result = false;
        // This line runs before the try, so a null argument throws NullPointerException out to the
        // caller instead of returning false.
        LogUtils.LOGD(TAG, "insertUploadTargets:" + uploadTargetData.toString());
        try {
            ContentValues cv = new ContentValues();
            cv.put(Database.COLUMN_MOVIE_ID, uploadTargetData.movie_id);
            cv.put(Database.COLUMN_REFERENCE_ID, uploadTargetData.reference_id);
            cv.put(Database.COLUMN_HALF_VIDEO_MD5, uploadTargetData.video_md5);
            cv.put(Database.COLUMN_TWITTER_FLAG, uploadTargetData.twitter_flag);
            cv.put(Database.COLUMN_FACEBOOK_FLAG, uploadTargetData.facebook_flag);
            cv.put(Database.COLUMN_OPENREC_FLAG, uploadTargetData.openrec_flag);
            cv.put(Database.COLUMN_YOUTUBE_FLAG, uploadTargetData.youtube_flag);
            cv.put(Database.COLUMN_NICONICO_FLAG, uploadTargetData.niconico_flag);
            cv.put(Database.COLUMN_METATAGS, uploadTargetData.metatags);
            cv.put(Database.COLUMN_RETRY_COUNT, uploadTargetData.retry_count);
            cv.put(Database.COLUMN_RESULT_ORIGINAL_THUMB, uploadTargetData.result_original_thumb);
            cv.put(Database.COLUMN_RESULT_BIG_THUMB, uploadTargetData.result_big_thumb);
            cv.put(Database.COLUMN_RESULT_MIDDLE_THUMB, uploadTargetData.result_middle_thumb);
            cv.put(Database.COLUMN_RESULT_SMALL_THUMB, uploadTargetData.result_small_thumb);
            cv.put(Database.COLUMN_RESULT_VIDEO, uploadTargetData.result_video);
            cv.put(Database.COLUMN_RESULT_SUBVIDEO, uploadTargetData.result_subvideo);
            cv.put(Database.COLUMN_RESULT_API, uploadTargetData.notify_upload_api_result);
            cv.put(Database.COLUMN_RESULT_API_TPY, uploadTargetData.notify_upload_tpy_api_result);
            cv.put(Database.COLUMN_RESULT_VIDEO_NICONICO, uploadTargetData.niconico_upload_result);
            cv.put(Database.COLUMN_RESULT_VIDEO_YOUTUBE, uploadTargetData.youtube_upload_result);
            cv.put(Database.COLUMN_YOUTUBE_VIDEO_ID, uploadTargetData.youtube_video_id);

            cv.put(Database.COLUMN_SUBVIDEO_TYPE, uploadTargetData.subvideo_type);
            cv.put(Database.COLUMN_METADATA, uploadTargetData.meta_data);
            cv.put(Database.COLUMN_FILE_NAME_PREFIX, uploadTargetData.file_name_prefix);
            cv.put(Database.COLUMN_INITIAL_UPLOADING_STATUS, uploadTargetData.initial_uploading_status);
            cv.put(Database.COLUMN_VIDEO_UNIQUE_KEY, uploadTargetData.video_unique_key);

            long r = 0;
            SQLiteDatabase db = openDataBase();
            if (db != null) {
                db.beginTransaction();
                try {
                    // insertOrThrow returns the new row id. The result is set true only after this
                    // call and setTransactionSuccessful both complete, so an exception on the way
                    // skips the assignment.
                    r = db.insertOrThrow(Database.TABLE_UPLOAD_TARGETS, null, cv);
                    db.setTransactionSuccessful();
                    result = true;
                } finally {
                    // The transaction is ended before the handle is closed, because closing with
                    // an open transaction would fail. After the close, the next call opens the
                    // file again through openDataBase.
                    db.endTransaction();
                    db.close();
                }
                if (r < 0) {
                    result = false;
                }
            }
        } catch (Exception e) {
            LogUtils.LOGD(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Overwrites every column of the row or rows whose movie_id matches the argument's movie_id,
     * setting movie_id to the same value. It returns false when no handle can be opened or any
     * exception is caught, and true otherwise. That includes the case where no row matched: update
     * returns the number of changed rows, and 0 is not below 0, so an update for an unknown ID
     * reports true.
     */
    public synchronized Boolean updateUploadTargets(UploadTargetsData uploadTargetData) {
        // This runs outside the try, so a null argument throws NullPointerException to the caller.
        LogUtils.LOGD(TAG, "updateUploadTargets:" + uploadTargetData.toString());
        try {
            ContentValues cv = new ContentValues();
            cv.put(Database.COLUMN_MOVIE_ID, uploadTargetData.movie_id);
            cv.put(Database.COLUMN_REFERENCE_ID, uploadTargetData.reference_id);
            cv.put(Database.COLUMN_HALF_VIDEO_MD5, uploadTargetData.video_md5);
            cv.put(Database.COLUMN_TWITTER_FLAG, uploadTargetData.twitter_flag);
            cv.put(Database.COLUMN_FACEBOOK_FLAG, uploadTargetData.facebook_flag);
            cv.put(Database.COLUMN_OPENREC_FLAG, uploadTargetData.openrec_flag);
            cv.put(Database.COLUMN_YOUTUBE_FLAG, uploadTargetData.youtube_flag);
            cv.put(Database.COLUMN_NICONICO_FLAG, uploadTargetData.niconico_flag);
            cv.put(Database.COLUMN_METATAGS, uploadTargetData.metatags);
            cv.put(Database.COLUMN_RETRY_COUNT, uploadTargetData.retry_count);
            cv.put(Database.COLUMN_RESULT_ORIGINAL_THUMB, uploadTargetData.result_original_thumb);
            cv.put(Database.COLUMN_RESULT_BIG_THUMB, uploadTargetData.result_big_thumb);
            cv.put(Database.COLUMN_RESULT_MIDDLE_THUMB, uploadTargetData.result_middle_thumb);
            cv.put(Database.COLUMN_RESULT_SMALL_THUMB, uploadTargetData.result_small_thumb);
            cv.put(Database.COLUMN_RESULT_VIDEO, uploadTargetData.result_video);
            cv.put(Database.COLUMN_RESULT_SUBVIDEO, uploadTargetData.result_subvideo);
            cv.put(Database.COLUMN_RESULT_API, uploadTargetData.notify_upload_api_result);
            cv.put(Database.COLUMN_RESULT_API_TPY, uploadTargetData.notify_upload_tpy_api_result);
            cv.put(Database.COLUMN_RESULT_VIDEO_NICONICO, uploadTargetData.niconico_upload_result);
            cv.put(Database.COLUMN_RESULT_VIDEO_YOUTUBE, uploadTargetData.youtube_upload_result);
            cv.put(Database.COLUMN_YOUTUBE_VIDEO_ID, uploadTargetData.youtube_video_id);
            cv.put(Database.COLUMN_SUBVIDEO_TYPE, uploadTargetData.subvideo_type);
            cv.put(Database.COLUMN_METADATA, uploadTargetData.meta_data);
            cv.put(Database.COLUMN_FILE_NAME_PREFIX, uploadTargetData.file_name_prefix);
            cv.put(Database.COLUMN_INITIAL_UPLOADING_STATUS, uploadTargetData.initial_uploading_status);
            cv.put(Database.COLUMN_VIDEO_UNIQUE_KEY, uploadTargetData.video_unique_key);

            long r = 0;
            SQLiteDatabase db = openDataBase();
            if (db == null) {
                return false;
            }
            db.beginTransaction();
            try {
                // The where argument goes through String.valueOf, so a null movie_id is bound as
                // the text "null" rather than SQL NULL.
                r = db.update(Database.TABLE_UPLOAD_TARGETS, cv, Database.COLUMN_MOVIE_ID + "=?", new String[] { String.valueOf(uploadTargetData.movie_id) });
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }
            if (r < 0) {
                return false;
            }
        } catch (Exception e) {
            // Unlike the other methods, this one logs at error level with the exception attached.
            LogUtils.LOGE(TAG, "catch exception:", e);
            return false;
        }
        return true;
    }

    /**
     * Reads the row whose movie_id matches. When no row matches, it returns a fresh
     * UploadTargetsData with default values (null strings, zero ints), not null, so callers detect
     * absence through, for example, a null movie_id. It returns null only when no handle can be
     * opened or the query throws SQLiteException. If several rows matched, each one overwrites the
     * same object, and the last row read wins.
     */
    public synchronized UploadTargetsData getSelectedData(String movieId) {
        LogUtils.LOGD(TAG, "getSelectedData:" + movieId);
        String sql = "SELECT "
            + " * "
            + " FROM "
            + Database.TABLE_UPLOAD_TARGETS
            + " WHERE "
            + Database.COLUMN_MOVIE_ID + " = ?";

        // Created before the query so that the no-row case returns it unfilled.
        UploadTargetsData uploadTargetsData = new UploadTargetsData();
        SQLiteDatabase db = openDataBase();
        if (db == null) return null;
        Cursor c = null;
        try {
            // The ID is bound as a parameter instead of being pasted into the SQL text;
            // String.valueOf turns null into the text "null".
            c = db.rawQuery(sql, new String[] { String.valueOf(movieId) });
            boolean isEof = c.moveToFirst();
            // isEof is true while the cursor rests on a row, despite its name; moveToFirst is
            // false for an empty result, so the loop body never runs.
            while (isEof) {
                uploadTargetsData.movie_id = c.getString(c.getColumnIndex(Database.COLUMN_MOVIE_ID));
                uploadTargetsData.reference_id = c.getString(c.getColumnIndex(Database.COLUMN_REFERENCE_ID));
                uploadTargetsData.video_md5 = c.getString(c.getColumnIndex(Database.COLUMN_HALF_VIDEO_MD5));
                uploadTargetsData.twitter_flag = c.getInt(c.getColumnIndex(Database.COLUMN_TWITTER_FLAG));
                uploadTargetsData.facebook_flag = c.getInt(c.getColumnIndex(Database.COLUMN_FACEBOOK_FLAG));
                uploadTargetsData.openrec_flag = c.getInt(c.getColumnIndex(Database.COLUMN_OPENREC_FLAG));
                uploadTargetsData.youtube_flag = c.getInt(c.getColumnIndex(Database.COLUMN_YOUTUBE_FLAG));
                uploadTargetsData.niconico_flag = c.getInt(c.getColumnIndex(Database.COLUMN_NICONICO_FLAG));
                uploadTargetsData.metatags = c.getString(c.getColumnIndex(Database.COLUMN_METATAGS));
                uploadTargetsData.retry_count = c.getInt(c.getColumnIndex(Database.COLUMN_RETRY_COUNT));
                uploadTargetsData.result_original_thumb = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_ORIGINAL_THUMB));
                uploadTargetsData.result_big_thumb = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_BIG_THUMB));
                uploadTargetsData.result_middle_thumb = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_MIDDLE_THUMB));
                uploadTargetsData.result_small_thumb = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_SMALL_THUMB));
                uploadTargetsData.result_video = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_VIDEO));
                uploadTargetsData.result_subvideo = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_SUBVIDEO));
                uploadTargetsData.notify_upload_api_result = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_API));
                uploadTargetsData.notify_upload_tpy_api_result = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_API_TPY));
                uploadTargetsData.niconico_upload_result = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_VIDEO_NICONICO));
                uploadTargetsData.youtube_upload_result = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_VIDEO_YOUTUBE));
                uploadTargetsData.youtube_video_id = c.getString(c.getColumnIndex(Database.COLUMN_YOUTUBE_VIDEO_ID));

                uploadTargetsData.subvideo_type = c.getInt(c.getColumnIndex(Database.COLUMN_SUBVIDEO_TYPE));
                uploadTargetsData.meta_data = c.getString(c.getColumnIndex(Database.COLUMN_METADATA));
                uploadTargetsData.file_name_prefix = c.getString(c.getColumnIndex(Database.COLUMN_FILE_NAME_PREFIX));
                uploadTargetsData.initial_uploading_status = c.getInt(c.getColumnIndex(Database.COLUMN_INITIAL_UPLOADING_STATUS));
                uploadTargetsData.video_unique_key = c.getString(c.getColumnIndex(Database.COLUMN_VIDEO_UNIQUE_KEY));
                isEof = c.moveToNext();
            }
        } catch (SQLiteException ex) {
            // The finally block still runs after this return, so the cursor and the handle are
            // closed on the error path too.
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
            // The handle is closed after every read, so each call reopens the file through
            // openDataBase.
            db.close();
        }
        return uploadTargetsData;
    }

    /**
     * Returns every row, sorted by movie_id ascending. Because the column is TEXT, the order is
     * lexicographic: "10" comes before "9". An empty table yields an empty list; null comes back
     * only when no handle can be opened or the query throws SQLiteException.
     */
    public synchronized ArrayList<UploadTargetsData> getUploadTargetsDataList() {
        LogUtils.LOGD(TAG, "getUploadTargetsDataList:");

        String sql = "SELECT "
            + " * "
            + " FROM "
            + Database.TABLE_UPLOAD_TARGETS
            + " ORDER BY "
            + Database.COLUMN_MOVIE_ID + " ASC";

        ArrayList<UploadTargetsData> uploadTargetsDataList = new ArrayList<UploadTargetsData>();
        SQLiteDatabase db = openDataBase();
        if (db == null) return null;
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            boolean isEof = c.moveToFirst();
            while (isEof) {
                // A new object per row, so each list entry holds its own values instead of all
                // entries sharing the last row.
                UploadTargetsData uploadTargetsData = new UploadTargetsData();
                uploadTargetsData.movie_id = c.getString(c.getColumnIndex(Database.COLUMN_MOVIE_ID));
                uploadTargetsData.reference_id = c.getString(c.getColumnIndex(Database.COLUMN_REFERENCE_ID));
                uploadTargetsData.video_md5 = c.getString(c.getColumnIndex(Database.COLUMN_HALF_VIDEO_MD5));
                uploadTargetsData.twitter_flag = c.getInt(c.getColumnIndex(Database.COLUMN_TWITTER_FLAG));
                uploadTargetsData.facebook_flag = c.getInt(c.getColumnIndex(Database.COLUMN_FACEBOOK_FLAG));
                uploadTargetsData.openrec_flag = c.getInt(c.getColumnIndex(Database.COLUMN_OPENREC_FLAG));
                uploadTargetsData.youtube_flag = c.getInt(c.getColumnIndex(Database.COLUMN_YOUTUBE_FLAG));
                uploadTargetsData.niconico_flag = c.getInt(c.getColumnIndex(Database.COLUMN_NICONICO_FLAG));
                uploadTargetsData.metatags = c.getString(c.getColumnIndex(Database.COLUMN_METATAGS));
                uploadTargetsData.retry_count = c.getInt(c.getColumnIndex(Database.COLUMN_RETRY_COUNT));
                uploadTargetsData.result_original_thumb = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_ORIGINAL_THUMB));
                uploadTargetsData.result_big_thumb = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_BIG_THUMB));
                uploadTargetsData.result_middle_thumb = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_MIDDLE_THUMB));
                uploadTargetsData.result_small_thumb = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_SMALL_THUMB));
                uploadTargetsData.result_video = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_VIDEO));
                uploadTargetsData.result_subvideo = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_SUBVIDEO));
                uploadTargetsData.notify_upload_api_result = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_API));
                uploadTargetsData.notify_upload_tpy_api_result = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_API_TPY));
                uploadTargetsData.niconico_upload_result = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_VIDEO_NICONICO));
                uploadTargetsData.youtube_upload_result = c.getInt(c.getColumnIndex(Database.COLUMN_RESULT_VIDEO_YOUTUBE));
                uploadTargetsData.youtube_video_id = c.getString(c.getColumnIndex(Database.COLUMN_YOUTUBE_VIDEO_ID));

                uploadTargetsData.subvideo_type = c.getInt(c.getColumnIndex(Database.COLUMN_SUBVIDEO_TYPE));
                uploadTargetsData.meta_data = c.getString(c.getColumnIndex(Database.COLUMN_METADATA));
                uploadTargetsData.file_name_prefix = c.getString(c.getColumnIndex(Database.COLUMN_FILE_NAME_PREFIX));
                uploadTargetsData.initial_uploading_status = c.getInt(c.getColumnIndex(Database.COLUMN_INITIAL_UPLOADING_STATUS));
                uploadTargetsData.video_unique_key = c.getString(c.getColumnIndex(Database.COLUMN_VIDEO_UNIQUE_KEY));
                // Rows are appended in cursor order, so the list keeps the ORDER BY sequence.
                uploadTargetsDataList.add(uploadTargetsData);
                isEof = c.moveToNext();
            }
        } catch (SQLiteException ex) {
            // Returning here discards any rows already collected, and the finally still closes the
            // cursor and the handle.
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return uploadTargetsDataList;
    }
}
