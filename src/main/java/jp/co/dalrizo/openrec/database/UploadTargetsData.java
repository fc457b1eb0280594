/*
 * Holds one row of the upload-target table as a plain mutable record, with one public field per
 * column and int code constants for values those columns carry. DbManager copies each field into
 * ContentValues on insert and update and fills the fields back from a cursor on reads, so a field
 * added here also needs a column and both mappings there. toString strings every field together
 * for DbManager's log lines.
 */
package jp.co.dalrizo.openrec.database;

/**
 * シェア動画のメタデータをDBで管理
 */
public class UploadTargetsData {
    /**
     * Codes 0, 1 and 2. The fields that hold them are plain ints, so nothing in this class keeps a
     * value inside that range.
     */
    public static final int UPLOAD_RESULT_NONE = 0;
    public static final int UPLOAD_RESULT_SUCCESSES = 1;
    public static final int UPLOAD_RESULT_FAILED = 2;
    /**
     * Uses -1, below the 0 of the "none" code, so an unknown state stays distinct from an explicit
     * no-share.
     */
    public static final int SHARED_FLAG_UNKNOWN = -1;
    public static final int SHARED_FLAG_NONE = 0;
    public static final int SHARED_FLAG_SHARE = 1;
    public static final int MAX_RETRY_COUNT = 5;
    /**
     * Codes 0 through 4, stored in the INTEGER subvideo_type column; the class does not check the
     * range.
     */
    public static final int SUB_VIDEO_TYPE_NONE = 0;
    public static final int SUB_VIDEO_TYPE_FACE_CAMERA = 1;
    public static final int SUB_VIDEO_TYPE_VOICE = 2;
    public static final int SUB_VIDEO_TYPE_SYNTHESIS_FACE_CAMERA = 3;
    public static final int SUB_VIDEO_TYPE_SYNTHESIS_VOICE = 4;
    /**
     * Codes 0 and 1, stored in the INTEGER initial_uploading_status column.
     */
    public static final int INITIAL_UPLOADING_STATE_WAIT = 0;
    public static final int INITIAL_UPLOADING_STATE_UPLOADING = 1;

    /**
     * DbManager matches rows on this value for lookup, update and delete, so it has to be set
     * before either of those calls.
     */
    public String movie_id;
    public String reference_id;
    public String video_md5;
    public int twitter_flag;
    public int facebook_flag;
    public int openrec_flag;
    public int youtube_flag;
    public int niconico_flag;
    public String metatags;
    public int retry_count;
    public int result_original_thumb;
    public int result_big_thumb;
    public int result_middle_thumb;
    public int result_small_thumb;
    public int result_video;
    public int result_subvideo;
    public int notify_upload_api_result;
    public int notify_upload_tpy_api_result;
    public int niconico_upload_result;
    public int youtube_upload_result;
    public String youtube_video_id;
    public int subvideo_type;
    public String meta_data;
    public String file_name_prefix;
    public int initial_uploading_status;
    public String video_unique_key;

    /**
     * Concatenates label and value pairs with no separator between them; null fields print as
     * "null". For example, movie_id "m1" with a null reference_id starts
     * "movie_id:m1reference_id:null".
     */
    @Override
    public String toString() {
        return "movie_id:" + movie_id +
                "reference_id:" + reference_id +
                "video_md5:" + video_md5 +
                "twitter_flag:" + twitter_flag +
                "facebook_flag:" + facebook_flag +
                "openrec_flag:" + openrec_flag +
                "youtube_flag:" + youtube_flag +
                "niconico_flag:" + niconico_flag +
                "metatags:" + metatags +
                "retry_count:" + retry_count +
                "result_original_thumb:" + result_original_thumb +
                "result_big_thumb:" + result_big_thumb +
                "result_middle_thumb:" + result_middle_thumb +
                "result_small_thumb:" + result_small_thumb +
                "result_video:" + result_video +
                "result_subvideo:" + result_subvideo +
                "notify_upload_api_result:" + notify_upload_api_result +
                "notify_upload_tpy_api_result:" + notify_upload_tpy_api_result +
                "niconico_upload_result:" + niconico_upload_result +
                "youtube_upload_result:" + youtube_upload_result +
                "youtube_video_id:" + youtube_video_id +
                "subvideo_type:" + subvideo_type +
                "meta_data:" + meta_data +
                "file_name_prefix:" + file_name_prefix +
                "initial_uploading_status:" + initial_uploading_status +
                "video_unique_key:" + video_unique_key;
    }
}
