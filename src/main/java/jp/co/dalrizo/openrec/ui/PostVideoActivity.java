/*
 * Runs the screen where a finished recording is posted. The static showPostVideoView copies the
 * launch extras into an EntityS3 and starts the activity. onCreate reads that entity back, adds
 * the recorded file path and thumbnail sizes from the db_openrec SharedPreferences, and wires up
 * the title, the comment and the share toggles. Each toggle's on/off state is stored in those same
 * preferences, and turning one on may start an SNS, niconico or Google authorization whose result
 * comes back through onActivityResult. Pressing upload checks the EULA flag and the network, then
 * postVideo checks the duration, may run the niconico premium check, registers the movie and
 * passes the entity to AmazonS3TransferController.upload. The static flags sCanPostVideo and
 * sTrimmedDuration, together with the trim callback processComplete, hold back niconico premium
 * uploads while an icon-video trim is still running.
 */
package jp.co.dalrizo.openrec.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.service.AmazonS3NetworkService;
import jp.co.dalrizo.openrec.service.AmazonS3TransferController;
import jp.co.dalrizo.openrec.service.NiconicoUploadService;
import jp.co.dalrizo.openrec.ui.widget.AuthWebviewActivity;
import jp.co.dalrizo.openrec.ui.widget.CustomAlertDialog;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.Connectivity;
import jp.co.dalrizo.openrec.util.CustomUncaughtExceptionHandler;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.GoogleAuthConst;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

import static jp.co.dalrizo.openrec.util.LogUtils.LOGD;
import static jp.co.dalrizo.openrec.util.LogUtils.LOGE;

/**
 * 動画投稿画面。
 */
public class PostVideoActivity extends FragmentActivity
        implements AlertDialogFragment.OnButtonClickListener, OpenrecActivity.TrimCallback {

    /** movieId キー バンドル用 */
    public static final String MOVIE_ID_KEY = "movieId";
    /** ゲームタイトル キー バンドル用 */
    public static final String GAME_TITLE_KEY = "gameTitle";
    /** コメント キー バンドル用 */
    public static final String COMMENT_KEY = "comment";
    /** ニコニコ動画チェック キー バンドル用 */
    public static final String NICO_CHECK_KEY = "nicocheck";
    /** 動画投稿・削除制御フラグ */
    public static boolean sCanPostVideo = true;

    public static final String PRIVATE_UPLOAD_KEY = "private_upload";

    public static final String YOUTUBE_ID_KEY = "youtube_id";
    public static final String YOUTUBE_STATUS_KEY = "youtube_status";
    public static final String NICO_UTF8MB4_UNSUPPORT_FLG_KEY = "nico_utf8mb4_unsupport_flg";
    
    /**
     * Request codes handed to AlertDialogFragment by displayAlertByString and switched on in
     * onPositiveClick. Types 0 to 4 re-enable the upload button that the click handler disabled.
     * Type 5 (video could not be loaded) closes the screen instead.
     */
    public static final int ALERT_DIALOG_TYPE_NETWORK_UNCONNECTED = 0;
    public static final int ALERT_DIALOG_TYPE_ATTENTION_TRIM = 1;
    public static final int ALERT_DIALOG_TYPE_ATTENTION_3G = 2;
    public static final int ALERT_DIALOG_TYPE_ATTENTION_OVER_30MIN = 3;
    public static final int ALERT_DIALOG_TYPE_NICO_GENERAL = 4;
    public static final int ALERT_DIALOG_TYPE_DISABLE_LOAD_VIDEO = 5;

    /** iconVideoの有無 */
    public static boolean sHasIconVideo = false;

    /** トリム後の動画の長さ(ミリ秒) */
    public static int sTrimmedDuration = 0;

    /**
     * startActivityForResult request codes. onActivityResult tells these three apart from the
     * Google codes 6 to 9, from the literal 10 used for the niconico web login, and from the SNS
     * login results, which reuse AUTH_TYPE_FACEBOOK (3) and AUTH_TYPE_TWITTER (4) as their request
     * codes.
     */
    private static final int EDIT_VIDEO_ACTIVITY = 2;
    private static final int AGREEMENT_ACTIVITY = 1;
    private static final int NICO_AGREEMENT_ACTIVITY = 41;

    private static final String TAG = "PostVideoActivity";
    /**
     * REQUEST_GOOGLE_PLAY_SERVICES, REQUEST_ACCOUNT_PICKER and REQUEST_AUTHORIZATION are handled
     * by the trailing switch in onActivityResult, which runs for every result after the if-chain.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 6;
    private static final int REQUEST_GMS_ERROR_DIALOG = 7;
    private static final int REQUEST_ACCOUNT_PICKER = 8;
    private static final int REQUEST_AUTHORIZATION = 9;

    /**
     * Share-type identifiers that act as switch keys for saveShareButtonState and
     * getShareButtonState. The Facebook and Twitter values also serve as request codes in
     * startSnsAuth. AUTH_TYPE_NICONICO has the same value, 10, as the literal request code
     * niconicoAuth uses for AuthWebviewActivity.
     */
    public static final int AUTH_TYPE_OPENRECTV = 11;
    private static final int AUTH_TYPE_NICONICO = 10;
    private static final int AUTH_TYPE_YOUTUBE = 5;
    private static final int AUTH_TYPE_TWITTER = 4;
    private static final int AUTH_TYPE_FACEBOOK = 3;

    /**
     * Values of the composite_mode preference. Only COMPOSITE_1_STREAM makes onCreate use the
     * rec_mode extra, and it is also what the thumbnail click reports to the editor as
     * IS_ONE_STREAM.
     */
    private static final int COMPOSITE_1_STREAM = 2;
    private static final int COMPOSITE_2_STREAM = 1;
    private static final int COMPOSITE_SERVER_STREAM = 3;

    /**
     * Google OAuth2 credential built in onCreate from GoogleAuthConst.SCOPES with exponential
     * back-off. loadAccount sets its selected account from the accountName preference, and the
     * account picker result updates it.
     */
    GoogleAccountCredential credential;
    /**
     * Account name restored by loadAccount or chosen in the account picker. tryAuth requests the
     * YouTube token for it, and postVideo copies it into the uploaded entity as chosenAccountName.
     */
    private String mChosenAccountName;

    /**
     * SharedPreferences file read and written throughout this screen. It holds recorded file
     * paths, the EULA and niconico agreement flags, the composite and rec modes, the share toggle
     * states, the OPENRECTV visibility and the chosen Google account.
     */
    private static final String PREFERENCES = "db_openrec";
    public static final String ACCOUNT_KEY = "accountName";

    /**
     * Boolean keys holding each share toggle's last state, written by saveShareButtonState and
     * read by getShareButtonState. PREFERENCE_VISIBLE_WITH_OPENRECTV instead stores whether the
     * OPENRECTV toggle was visible after the last LoginUserInfo load.
     */
    private static final String PREFERENCE_SHARE_WITH_FACEBOOK = "share_with_facebook";
    private static final String PREFERENCE_SHARE_WITH_NICONICO = "share_with_niconico";
    private static final String PREFERENCE_SHARE_WITH_OPENRECTV = "share_with_openrectv";
    private static final String PREFERENCE_SHARE_WITH_TWITTER = "share_with_twitter";
    private static final String PREFERENCE_SHARE_WITH_YOUTUBE = "share_with_youtube";
    private static final String PREFERENCE_VISIBLE_WITH_OPENRECTV = "visible_with_openrectv";

    public static final String UPLOAD_REC_MODE = "rec_mode";
    public static final String UPLOAD_TAGS = "upload_tags";
    public static final String UPLOAD_NICO_CLIENT_ID = "upload_nico_client_id";
    public static final String UPLOAD_NICO_AUTH_CODE_URL = "upload_nico_auth_code_url";

    /**
     * Extra key and action of the local broadcast that UploadBroadcastReceiver answers by starting
     * the carried intent under REQUEST_AUTHORIZATION.
     */
    public static final String REQUEST_AUTHORIZATION_INTENT_PARAM =
            "jp.co.dalrizo.openrec_android.RequestAuth.param";

    public static final String REQUEST_AUTHORIZATION_INTENT =
            "jp.co.dalrizo.openrec_android.RequestAuth";
    /**
     * Created once in onResume and registered only between onResume and onPause, so authorization
     * broadcasts are acted on only while this screen is in the foreground.
     */
    private UploadBroadcastReceiver broadcastReceiver;

    /**
     * Title and comment fields. Each is capped at 255 code points by an InputLengthFilter, shows
     * the remaining count, and has newlines stripped after every edit.
     */
    private EditText mTitle;
    private EditText mComment;
    /**
     * Title finally sent as YtGameTitle. It is the typed title, or "[gameTitle] comment" built
     * from the returned entity when the title field is empty.
     */
    private String mGameTitle;
    /**
     * Upload description built by showPostVideoView and passed through the intent. onCreate adds
     * the video path and sizes, and postVideo adds the form values and share flags. onCreate
     * throws when it is missing.
     */
    private AmazonS3NetworkService.EntityS3 mEntity;
    /**
     * Share toggles. Their checked states at upload time become the isShareTo flags that postVideo
     * writes into mEntity.
     */
    private CompoundButton mFacebookButton;
    private CompoundButton mTwitterButton;
    private CompoundButton mYoutubeButton;
    private CompoundButton mNiconicoButton;
    private CompoundButton mOpenrecConnectButton;
    /**
     * Progress overlay placed in post_video_loading by showLoading and removed by hideLoading.
     * Both check isAdded, so unbalanced or repeated calls do not add or remove it twice.
     */
    private LoadingFragment mLoadingFragment;
    private View mSnsHelpButton;

    /**
     * Created on the UI thread in postVideo, so the background addMovieInfo call can post its
     * NetworkException dialog back to that thread.
     */
    private Handler mHandler;

    /**
     * True while a premium niconico upload waits for the icon-video trim. niconicoUploadAuth sets
     * it, and processComplete clears it and resumes with nicoMovieSizeCheck.
     */
    private boolean mIsQueuing = false;//iconVideo処理中フラグ

    //連携ステータス
    private boolean mOpenRecConnectStatus = false;

    /**
     * Set by nicoMovieSizeCheck once a premium account's file has passed the size check, so the
     * postVideo call that follows skips the niconico branch and uploads. A failed addMovieInfo
     * resets it, and the next upload then repeats the niconico check.
     */
    private boolean mIsNicoPremium = false;

    /** 合成モード */
    private int mCompositeMode = COMPOSITE_2_STREAM;

    /** 多画面選択モード */
    private int mRecMode = 0;

    /**
     * Drawable shown on the edit icon while no edit exists. applyPalette may swap in a custom
     * my_openrec_video_upload_mic resource, and onCreate and onActivityResult read this field
     * afterwards.
     */
    private int mEditVideoMicIconId = R.drawable.edit_video_mic_go;

    /**
     * PostVideoActivity を起動する。
     * {@link Context} ごとのキャストをしなくて済むようにするため {@link Activity} を要求する show メソッドを用意した。
     * すでに {@link Context} でキャスト済みの利用箇所で呼び出しても問題なく起動するが、{@link Deprecated} 指定にさせてもらう。
     * @param context #showPostVideoView(Activity, Bundle) の読み替えのための Activity - キャストされるので Context を与えてよい
     * @param extras {@link Bundle} 形式の起動パラメータ
     */
    @Deprecated
    public static void showPostVideoView(final @NonNull Context context, final @NonNull Bundle extras) {
        // The cast throws ClassCastException when the context is not an Activity.
        showPostVideoView((Activity) context, extras);
    }

    /**
     * PostVideoActivity を起動する。
     * @param activity 呼び出し元 Activity
     * @param extras {@link Bundle} 形式の起動パラメータ
     */
    public static void showPostVideoView(final @NonNull Activity activity, final @NonNull Bundle extras) {
        // 回転抑制前の Orientation と回転抑制情報を保存する
        ActivityRotationUtil.saveRotationInfo(activity);

        // Each launch extra is copied into the serializable entity that travels in the intent.
        // Extras that are missing become null strings.
        AmazonS3NetworkService.EntityS3 entity = new AmazonS3NetworkService.EntityS3();
        entity.devKey = extras.getString("dev_key");
        entity.s3AccessKey = extras.getString("s3_access_key");
        entity.s3SecretKey = extras.getString("s3_secret_key");
        entity.gameTitle = extras.getString("title");
        entity.nico_client_id = extras.getString("nico_client_id");
        entity.nico_client_secret = extras.getString("nico_client_secret");
        entity.nico_callback_url = extras.getString("nico_callback_url");
        entity.nickname = extras.getString("nickname");
        entity.metaTags = extras.getString("metaTags");
        entity.score = Long.toString(extras.getLong("score", -1));
        // A missing score or level is stored as the string "-1". Integer.parseInt below turns the
        // level string back into the same int, so an absent level is saved as -1.
        entity.level = Integer.toString(extras.getInt("level", -1));
        entity.playerId = extras.getString("player_id");
        entity.metaData = extras.getString("meta_data");
        entity.isPrivateUpload = extras.getBoolean("private", false);

        //2画面合成モードの取得 SharedPreferences より
        SharedPreferences sp = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to COMPOSITE_2_STREAM when nothing was stored. rec_mode is read and passed on
        // for every mode, but onCreate keeps it only in COMPOSITE_1_STREAM.
        int compositeMode = sp.getInt("composite_mode", COMPOSITE_2_STREAM);

        //多画面選択モードの取得 SharedPreferences より
        int recMode = sp.getInt("rec_mode", 0);

        // Saves the developer key, nickname, level and player id through RequestUtils before the
        // screen starts, so they are available to the requests made later.
        RequestUtils.setAppKey(activity, entity.devKey);
        RequestUtils.setPrefNickname(entity.nickname, activity);
        RequestUtils.setPrefLevel(Integer.parseInt(entity.level), activity);
        RequestUtils.setPrefPlayerId(entity.playerId, activity);

        // PostVideoActivity を起動する
        Intent intent = new Intent(activity, PostVideoActivity.class);
        // onCreate reads the entity back under this same extra key and throws RuntimeException
        // when it is absent.
        intent.putExtra("jp.co.dalrizo.openrec_android.service.extra.entity", entity);
        //2画面合成モード
        intent.putExtra("composite_mode", compositeMode);
        //多画面選択モード
        intent.putExtra("rec_mode", recMode);

        // Installs CustomUncaughtExceptionHandler as the default handler for uncaught exceptions
        // on every thread of the process, before the screen opens.
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());

        activity.startActivity(intent);
    }

    /**
     * 戻るキーで UI の非表示を通知して画面を閉じる。
     *
     * @param e キーイベント
     */
    @Override
    public boolean dispatchKeyEvent(final @NonNull KeyEvent e) {
        // Back tells RequestUtils the UI is hidden and finishes the screen. The event is still
        // passed to super, so it is not consumed here.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            RequestUtils.uiHidden();
            finish();
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Activity 実体化時処理。
     *
     * @param savedInstanceState インスタンス状態
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 回転抑制処理を行う
        ActivityRotationUtil.setRotation(this);

        setContentView(R.layout.activity_post_video);

        // Loading
        mLoadingFragment = new LoadingFragment();

        // UI の表示・非表示イベントビューセット
        RequestUtils.prepare(this);

        // Trim(動画の編集)終了待ち合わせ用コールバックの設定
        OpenrecActivity.addTrimCallback(this);

        final Intent intent = getIntent();

        // A null intent or a missing entity means the screen was not started through
        // showPostVideoView. Both cases throw instead of showing an empty form.
        if (intent != null) {
            mEntity = (AmazonS3NetworkService.EntityS3) intent.getSerializableExtra("jp.co.dalrizo.openrec_android.service.extra.entity");
            if (mEntity == null) { // バンドルからの Activity 起動ではないのにこのルートに来た場合は処理中断
                throw new RuntimeException("アップロード情報がnull。");
            }
            //2画面合成
            mCompositeMode = intent.getIntExtra("composite_mode", COMPOSITE_2_STREAM);

            // rec_mode is kept only in single-stream composite mode. Any other mode forces it to
            // 0, which is the value AmazonS3TransferController.upload then receives.
            if (mCompositeMode == COMPOSITE_1_STREAM) {
                //多画面選択モード
                mRecMode = intent.getIntExtra("rec_mode", 0);
            } else {
                mRecMode = 0;
            }

        } else {
            // 引数なし Activity 起動に影響を及ぼすので例外をスロー
            throw new IllegalArgumentException("intentがnull。");
        }

        final ImageView thumbnail = (ImageView) findViewById(R.id.post_video_thumbnail);

        //タブレットかどうか
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // A device counts as a tablet when its shorter side is more than 360 dp. For example,
        // 1200×1920 px at density 2.0 gives 1200 > 720, so it is a tablet, while 720×1280 at
        // density 2.0 gives 720, which fails the strict comparison.
        boolean isTablet = false;
        if (dm.widthPixels < dm.heightPixels) {
            if (dm.widthPixels > 360.0f * dm.density) isTablet = true;
        } else {
            if (dm.heightPixels > 360.0f * dm.density) isTablet = true;
        }

        //タブレットの場合はサイズを縦と横の２を基本に調整する
        if (isTablet) {
            // On tablets the thumbnail width is 2/7 of the screen width in landscape, where the
            // title area gets the same width, or 2/5 of it in portrait. For example, a 1920 px
            // landscape width gives 1920*2/7 = 548 px.
            View titleArea = findViewById(R.id.post_video_title_area);
            int setWidth;
            if (dm.widthPixels > dm.heightPixels) {
                setWidth = dm.widthPixels * 2 / 7;
                titleArea.getLayoutParams().width = setWidth;
            } else {
                setWidth = dm.widthPixels * 2 / 5;
            }

            ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
            // The height is rescaled before the width is overwritten, because the ratio needs the
            // layout's original width. For example, 160×90 params with setWidth 548 give a height
            // of 90*548/160 = 308.
            params.height = params.height * setWidth / params.width;
            params.width = setWidth;
        }

        // The recorded file path comes from preferences, not from the launch extras. When the path
        // is absent or the file is gone, the whole form setup below is skipped and only the
        // DISABLE_LOAD_VIDEO alert is shown.
        final SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mEntity.videoPath = sp.getString("openrec_record_path", null);

        // カスタムリソースを画面に適用する
        applyPalette();

        // it may be null if the key is not present.
        if (mEntity.videoPath != null && new File(mEntity.videoPath).exists()) {
            // The game video size is taken from the thumbnail's pixel size and stored on the
            // entity as strings, before the image is center-cropped for display.
            Bitmap bitmap = RequestUtils.getThumbnailBitmap(this, mEntity.videoPath);
            if (bitmap != null) {
                mEntity.gameVideoWidth = String.valueOf(bitmap.getWidth());
                mEntity.gameVideoHeight = String.valueOf(bitmap.getHeight());

                //bitmap施設動画のサイズ調整用
                Bitmap cropBmp = RequestUtils.cropCenter(this, bitmap);
                thumbnail.setImageBitmap(cropBmp);
            }

            // A face-camera recording, when its file exists, supplies the face video size the same
            // way. Its thumbnail is not displayed.
            String facecam_path = RequestUtils.getFilePath(
                    "openrec_playing_facecam_movie_path", this);
            LogUtils.LOGD(TAG, "facecam_path: " + facecam_path);
            if (facecam_path != null && new File(facecam_path).exists()) {
                bitmap = RequestUtils.getThumbnailBitmap(this, facecam_path);
                if (bitmap != null) {
                    mEntity.faceVideoWidth = String.valueOf(bitmap.getWidth());
                    mEntity.faceVideoHeight = String.valueOf(bitmap.getHeight());
                }
            }

            // Tapping the thumbnail opens the OpenrecActivity editor. Its result, handled under
            // EDIT_VIDEO_ACTIVITY, decides whether the camera or the mic icon is shown.
            thumbnail.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {

                            Intent intent = new Intent(
                                    PostVideoActivity.this, OpenrecActivity.class);

                            // 編集文言の変更のために実況の有無を判定
                            intent.putExtra("IS_ONE_STREAM",
                                    mCompositeMode == COMPOSITE_1_STREAM);
                            startActivityForResult(intent, EDIT_VIDEO_ACTIVITY);
                            overridePendingTransition(R.anim.activity_open_enter,
                                    R.anim.activity_open_exit);

                        }
                    }
            );

            // Icon choice. With no game movie and no voice data, the mic icon is shown unless a
            // face-camera path exists without a playing face-camera path, which shows the camera
            // icon. Any game movie or voice data path also shows the camera icon.
            String moviePath = sp.getString("openrec_game_movie_path", null);
            String facecamPath = sp.getString("openrec_facecam_movie_path", null);
            String voicePath = sp.getString("openrec_voice_data_path", null);
            String playingFacecamPath = sp.getString(
                    "openrec_playing_facecam_movie_path", null);
            ImageView image = (ImageView) findViewById(R.id.post_video_edit_image);
            if (moviePath == null && voicePath == null) {
                if (facecamPath == null || playingFacecamPath != null) {
                    //mic
                    image.setImageResource(mEditVideoMicIconId);
                } else {
                    image.setImageResource(R.drawable.video_upload_camera);
                }
            } else {
                image.setImageResource(R.drawable.video_upload_camera);
            }

            // タイトル文字数
            final TextView titleCountView = (TextView) findViewById(R.id.post_video_title_count);

            // Appends a 255 code point InputLengthFilter after the filters the layout already set,
            // so those keep working. The copy loop fills every slot except the last, which holds
            // the new filter.
            mTitle = (EditText) findViewById(R.id.post_video_title);
            InputFilter[] titleInputFilter;
            InputFilter[] inputFilter = mTitle.getFilters();
            int length = inputFilter == null ? 1 : inputFilter.length + 1;
            titleInputFilter = new InputFilter[length];
            for (int titleFilterIdx = 0; titleFilterIdx < titleInputFilter.length - 1; titleFilterIdx++) {
                titleInputFilter[titleFilterIdx] = inputFilter[titleFilterIdx];
            }
            final InputLengthFilter titleLengthFilter = new InputLengthFilter(255);
            titleInputFilter[titleInputFilter.length - 1] = titleLengthFilter;

            mTitle.setFilters(titleInputFilter);
            mTitle.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // The remaining count is measured in code points, so an emoji stored
                            // as a surrogate pair counts as one. A negative remainder leaves the
                            // previous count on screen.
                            int currentTextLength = s.toString().codePointCount(0, s.length());
                            int countTextLength = titleLengthFilter.getMax() - currentTextLength;
                            if (countTextLength >= 0) {
                                titleCountView.setText(String.valueOf(countTextLength));
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            //改行を削除する
                            for (int idx = s.length(); idx > 0; idx--) {
                                if (s.subSequence(idx - 1, idx).toString().equals("\n")) {
                                    s.replace(idx - 1, idx, "");
                                }
                            }
                        }
                    }
            );
            // Pre-fills the title with the game title from the launch extras. This fires the
            // watcher, so the counter starts at 255 minus that title's code point count.
            mTitle.setText(mEntity.gameTitle);
            // Enter キーでソフトウェアキーボードを閉じる
            mTitle.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                    // Enter hides the soft keyboard and is consumed, so no newline is typed into
                    // the title.
                    boolean consume = false;
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager)
                                v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        consume = true;
                    }
                    return consume;
                }
            });
            // IME_ACTION_DONE from a soft keyboard hides it the same way a hardware Enter does.
            mTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    boolean consume = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager)
                                v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        consume = true;
                    }
                    return consume;
                }
            });

            // The comment gets the same 255 code point filter, counter and newline stripping as
            // the title. Its Enter handling consumes only ACTION_DOWN, and key-up events pass
            // through.
            final TextView countView = (TextView) findViewById(R.id.post_video_comment_count);
            mComment = (EditText) findViewById(R.id.post_video_comment);
            InputFilter[] commentInputFilter;
            InputFilter[] commentInputFliters = mComment.getFilters();
            int commentInputFilterLength = commentInputFliters == null ? 1 : commentInputFliters.length + 1;
            commentInputFilter = new InputFilter[commentInputFilterLength];
            for (int commentFilterIdx = 0; commentFilterIdx < commentInputFilter.length - 1; commentFilterIdx++) {
                commentInputFilter[commentFilterIdx] = commentInputFliters[commentFilterIdx];
            }
            final InputLengthFilter commentLengthFilter = new InputLengthFilter(255);
            commentInputFilter[commentInputFilter.length - 1] = commentLengthFilter;
            mComment.setFilters(commentInputFilter);

            mComment.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                InputMethodManager imm = (InputMethodManager) v.getContext()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                return true;
                        }
                    }
                    return false;
                }
            });
            mComment.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (countView != null) {
                                int currentTextLength = s.toString().codePointCount(0, s.length());
                                int countTextLength = commentLengthFilter.getMax() - currentTextLength;

                                if (countTextLength >= 0) {
                                    countView.setText(String.valueOf(countTextLength));
                                }
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            //改行を削除する
                            for (int idx = s.length(); idx > 0; idx--) {
                                if (s.subSequence(idx - 1, idx).toString().equals("\n")) {
                                    s.replace(idx - 1, idx, "");
                                }
                            }
                        }
                    }
            );

            // The help button shows PopUpWebviewFragment under the alert_dialog tag. It first
            // removes any fragment already holding that tag, so only one dialog with that tag is
            // shown.
            mSnsHelpButton = findViewById(R.id.sns_help_button);
            mSnsHelpButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final FragmentTransaction ft = getFragmentManager().beginTransaction();
                            final Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            ft.addToBackStack(null);

                            // Create and show the dialog.
                            final PopUpWebviewFragment newFragment = PopUpWebviewFragment.newInstance();
                            newFragment.show(ft, "alert_dialog");
                        }
                    }
            );

            //フェイスブック認証済みチェック
            mFacebookButton = (CompoundButton) findViewById(R.id.post_video_facebook_button);
            // Restored from preferences. On every switch, a background task asks LoginUserInfo
            // whether Facebook is already authenticated, and any exception there counts as not
            // authenticated. Only a switch to on without authentication starts startSnsAuth. The
            // new state is saved in either case.
            mFacebookButton.setChecked(getShareButtonState(AUTH_TYPE_FACEBOOK));
            mFacebookButton.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected Boolean doInBackground(final Void... params) {

                                    boolean result = false;
                                    try {
                                        LoginUserInfo loginUserInfo =
                                                LoginUserInfo.getInstance(
                                                        PostVideoActivity.this.
                                                                getApplicationContext());
                                        result = loginUserInfo.isAuthFacebook();
                                    } catch (Exception e) {
                                    }
                                    return result;
                                }

                                @Override
                                protected void onPostExecute(final Boolean result) {
                                    if (!result && isChecked) {
                                        // facebook認証
                                        startSnsAuth(AUTH_TYPE_FACEBOOK);
                                    }
                                    saveShareButtonState(AUTH_TYPE_FACEBOOK, isChecked);
                                }
                            }.execute();
                        }
                    }
            );
            //ツイッター認証済みチェック
            mTwitterButton = (CompoundButton) findViewById(R.id.post_video_twitter_button);

            // Twitter follows the same steps as Facebook: restore the state, check authentication
            // off the UI thread, start SNS login when it is switched on without authentication,
            // then save the state.
            mTwitterButton.setChecked(getShareButtonState(AUTH_TYPE_TWITTER));
            mTwitterButton.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected Boolean doInBackground(final Void... params) {

                                    boolean result = false;
                                    try {
                                        LoginUserInfo loginUserInfo =
                                                LoginUserInfo.getInstance(
                                                        PostVideoActivity.this.
                                                                getApplicationContext());
                                        result = loginUserInfo.isAuthTwitter();
                                    } catch (Exception e) {
                                    }
                                    return result;
                                }

                                @Override
                                protected void onPostExecute(final Boolean result) {
                                    if (!result && isChecked) {
                                        // twitter認証
                                        startSnsAuth(AUTH_TYPE_TWITTER);
                                    }
                                    saveShareButtonState(AUTH_TYPE_TWITTER, isChecked);
                                }
                            }.execute();
                        }
                    }
            );

            //YouTube連携チェック
            mYoutubeButton = (CompoundButton) findViewById(R.id.post_video_youtube_button);
            // A saved on state is shown only when checkGooglePlayServicesAvailable passes. That
            // check fails only for a user-recoverable Play Services error, and it shows the
            // recovery dialog at the same time.
            boolean flagMYoutubeButtonCheck = getShareButtonState(AUTH_TYPE_YOUTUBE);
            if(flagMYoutubeButtonCheck)
            {
                //playserviceをチェック
                if(!checkGooglePlayServicesAvailable()){
                    flagMYoutubeButtonCheck = false;
                }
            }
            mYoutubeButton.setChecked(flagMYoutubeButtonCheck);
            // Switching YouTube on while Play Services passes the check goes to
            // haveGooglePlayServices for account selection or the token request. The state is
            // saved even when the check fails.
            mYoutubeButton.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView,
                                                     final boolean isChecked) {
                            LOGD(TAG, "mYoutubeButton:CheckedChanged");
                            // Google Play Services の有無を確認する
                            if (checkGooglePlayServicesAvailable() && isChecked) {
                                haveGooglePlayServices();
                            }
                            saveShareButtonState(AUTH_TYPE_YOUTUBE, isChecked);
                        }
                    }
            );

            mNiconicoButton = (CompoundButton) findViewById(R.id.post_video_niconico_button);
            // Starts checked only when niconico was left on and its agreement was accepted. In
            // that case niconicoAuth(true) re-checks silently and unchecks the toggle when no
            // callback URL comes back, without opening the web login.
            if (getShareButtonState(AUTH_TYPE_NICONICO)
                    && sp.getBoolean("nico_agreement", false)) {
                mNiconicoButton.setChecked(true);
                niconicoAuth(true);
            } else {
                mNiconicoButton.setChecked(false);
            }

            // Switching on without the stored agreement opens AgreementActivity under
            // NICO_AGREEMENT_ACTIVITY. With the agreement, niconicoAuth(false) may open the web
            // login. The on state is saved before either finishes, and a later failure unchecks
            // the toggle through this same listener, which then saves off.
            mNiconicoButton.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView,
                                                     final boolean isChecked) {
                            if (isChecked) {
                                boolean checked = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                                        .getBoolean("nico_agreement", false);
                                if (checked) {
                                    niconicoAuth(false);
                                } else {
                                    final Intent intent = AgreementActivity.createIntent(
                                            PostVideoActivity.this,
                                            getRequestedOrientation(), true,
                                            mEntity.isPrivateUpload);
                                    startActivityForResult(intent, NICO_AGREEMENT_ACTIVITY);
                                    PostVideoActivity.this.overridePendingTransition(R.anim.activity_open_enter,
                                            R.anim.activity_open_exit);
                                }
                                saveShareButtonState(AUTH_TYPE_NICONICO, true);
                            } else {
                                saveShareButtonState(AUTH_TYPE_NICONICO, false);
                            }

                        }
                    }
            );

            //openrec連携状態を取得する
            mOpenrecConnectButton = (CompoundButton) findViewById(R.id.openrec_status_button);

            //OpenrecTv連携ボタンは前回保存した表示状態を反映する
            mOpenrecConnectButton.setVisibility(getOpenrecTvButtonVisibility());

            // Visibility and checked state start from the previous session's preferences, so the
            // toggle appears at once. The LoginUserInfo load below then corrects both.
            mOpenrecConnectButton.setChecked(getShareButtonState(AUTH_TYPE_OPENRECTV));
            mOpenrecConnectButton.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                            saveShareButtonState(AUTH_TYPE_OPENRECTV, isChecked);
                        }
                    });

            // Loads the login user info off the UI thread. A failed load hides and unchecks the
            // OPENRECTV toggle and unchecks Facebook and Twitter. Otherwise the toggle is shown
            // only for a connected account, and Facebook or Twitter are unchecked when not
            // authenticated. Unchecking fires their listeners, so the off states are saved too.
            new AsyncTask<Void, Void, LoginUserInfo>() {
                @Override
                protected LoginUserInfo doInBackground(final Void... params) {
                    LoginUserInfo result = null;
                    try {
                        result = LoginUserInfo.getInstanceAndLoad(
                                getApplicationContext(), mEntity.isPrivateUpload);
                    } catch (Exception e) {
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(final LoginUserInfo result) {
                    if (result == null) {
                        mOpenRecConnectStatus = false;
                        mOpenrecConnectButton.setVisibility(View.GONE);
                        mOpenrecConnectButton.setChecked(false);
                        mFacebookButton.setChecked(false);
                        mTwitterButton.setChecked(false);

                        saveOpenrecTvButtonVisibility(false);
                    } else {
                        if (result.isOpenrecConnectStatus() == false) {
                            mOpenRecConnectStatus = false;
                            mOpenrecConnectButton.setVisibility(View.GONE);
                            mOpenrecConnectButton.setChecked(false);
                        } else {
                            mOpenRecConnectStatus = true;
                            mOpenrecConnectButton.setVisibility(View.VISIBLE);
                        }
                        //UserInfoから取得した連携状態を保存する
                        saveOpenrecTvButtonVisibility(mOpenRecConnectStatus);

                        if (result.isAuthFacebook() == false) {
                            mFacebookButton.setChecked(false);
                        }
                        if (result.isAuthTwitter() == false) {
                            mTwitterButton.setChecked(false);
                        }
                    }
                }
            }.execute();

            // Without a niconico client id, the niconico toggle is hidden but keeps its space in
            // the layout.
            if (mEntity.nico_client_id == null || mEntity.nico_client_id.equals("")) {
                mNiconicoButton.setVisibility(View.INVISIBLE);
            }

            // The listener sits on the close icon's parent, so the whole wrapper area responds to
            // taps.
            View close = (View) findViewById(R.id.post_video_close).getParent();
            close.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            RequestUtils.uiHidden();

                            finish();
                            overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
                        }
                    }
            );

            // The upload button disables itself on each press. It is enabled again by onResume, by
            // the positive button of an attention alert, or by a failed addMovieInfo. Without the
            // stored EULA agreement it opens AgreementActivity, whose OK result continues in
            // onActivityResult.
            final View postVideo = findViewById(R.id.post_video_upload);
            postVideo.setEnabled(true);
            postVideo.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Ignores a click that arrives after the button has already been
                            // disabled.
                            if (!v.isEnabled()) {
                                return;
                            }

                            //処理中は投稿ボタンを押せないようにする
                            v.setEnabled(false);

                            LOGD(TAG, "mPostVideo OnClick");
                            // Contact EULA Agreement
                            boolean agreement =
                                    getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                                            .getBoolean("agreement", false);
                            // With the agreement stored, no network shows the unconnected alert. A
                            // slow connection shows the 3G alert and does not post. Only a fast
                            // connection reaches postVideo.
                            if (agreement) {
                                // error network unconnected
                                if (RequestUtils.netWorkCheck(getApplicationContext())) {

                                    // 編集挿し込みした場合のiconVideoのpathの読み替え
                                    preparePreferences();

                                    //インターネット回線チェック
                                    if (!Connectivity.isConnectedFast(getApplicationContext())) {
                                        //回線が重い
                                        displayAlertByString(
                                                getString(R.string.post_video_attention_network_is_3g),
                                                ALERT_DIALOG_TYPE_ATTENTION_3G);
                                    } else {
                                        postVideo();
                                    }
                                } else {
                                    displayAlertByString(
                                            getString(R.string.post_video_attention_network_unconnected),
                                            ALERT_DIALOG_TYPE_NETWORK_UNCONNECTED);
                                }
                            } else {
                                final Intent intent = AgreementActivity.createIntent(
                                        PostVideoActivity.this,
                                        getRequestedOrientation(), false,
                                        mEntity.isPrivateUpload);
                                startActivityForResult(intent, AGREEMENT_ACTIVITY);
                                PostVideoActivity.this.overridePendingTransition(R.anim.activity_open_enter,
                                        R.anim.activity_open_exit);
                            }
                        }
                    }
            );

            // The credential retries with exponential back-off. loadAccount selects the account
            // saved in an earlier session, so haveGooglePlayServices can skip the picker.
            credential = GoogleAccountCredential.usingOAuth2(
                    getApplicationContext(), Arrays.asList(GoogleAuthConst.SCOPES));
            credential.setBackOff(new ExponentialBackOff());
            loadAccount();

            // UI の隠蔽・非表示処理呼び出し
            RequestUtils.uiShown();
        } else {

            //動画ファイルが存在しない場合はダイアログを表示する

            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The missing-video alert is shown only when no fragment is registered under
            // alert_dialog yet. Its positive button closes the screen.
            final Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
            if (prev == null) {
                displayAlertByString(getString(R.string.post_video_attention_disable_load_video),
                        ALERT_DIALOG_TYPE_DISABLE_LOAD_VIDEO);
            }
        }
    }

    /**
     * アプリ側で用意された画像・色リソースがあれば画面に適用する
     */
    private void applyPalette() {

        LOGD(TAG, "applyPalette");

        // Restyles the screen with resources that are looked up by name through FileUtils, so
        // defining drawables or colors with these names changes the screen. Any name that is not
        // found leaves the layout's default in place.
        boolean flag = false;
        // The background drawable is picked by orientation: the _la name in landscape and the _po
        // name otherwise. Only when one is applied are both dividers turned into black bars.
        if (ActivityRotationUtil.isLandscape(this)) {
            if (FileUtils.isResourceExists(this, 
            "my_openrec_video_upload_background_la", "drawable")) {

                findViewById(R.id.post_video_root).setBackground(getResources()
                        .getDrawable(FileUtils.getResourceId(this, 
                        "my_openrec_video_upload_background_la", "drawable")));
                flag = true;
            }
        } else {
            if (FileUtils.isResourceExists(this, 
            "my_openrec_video_upload_background_po", "drawable")) {

                findViewById(R.id.post_video_root).setBackground(getResources()
                        .getDrawable(FileUtils.getResourceId(this, 
                        "my_openrec_video_upload_background_po", "drawable")));
                flag = true;
            }
        }
        if (flag) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // 4 dp converted to pixels and truncated to an int, for example 8 px at density 2.0.
            float dpInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, dm);

            View divider = findViewById(R.id.divider_above);
            divider.setBackgroundColor(getResources().getColor(R.color.black));
            divider.getLayoutParams().height = (int) dpInPx;

            divider = findViewById(R.id.divider_below);
            divider.setBackgroundColor(getResources().getColor(R.color.black));
            divider.getLayoutParams().height = (int) dpInPx;
        }

        // A custom cancel image is sized to 51 dp square. In portrait its wrapper also gets 10 dp
        // of left padding and 22 dp of right padding.
        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_cancel", "drawable")) {

            ImageView iv = (ImageView) findViewById(R.id.post_video_close);
            iv.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(this, 
            "my_openrec_video_upload_cancel", "drawable")));

            ViewGroup.LayoutParams lp = iv.getLayoutParams();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float dpInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51.0f, dm);
            lp.height = (int) dpInPx;
            lp.width = (int) dpInPx;

            if (!ActivityRotationUtil.isLandscape(this)) {
                LinearLayout wrapper = (LinearLayout) findViewById(R.id.post_video_close_wrapper);
                float left_dpInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, dm);
                float right_dpInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22.0f, dm);
                wrapper.setPadding((int) left_dpInPx, 0, (int) right_dpInPx, 0);
            }
        }

        // Storing the id in mEditVideoMicIconId makes the later icon choices in onCreate and
        // onActivityResult use the custom mic too. applyPalette runs before those choices, so the
        // field is already set.
        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_mic", "drawable")) {

            mEditVideoMicIconId = FileUtils.getResourceId(
                    this, 
            "my_openrec_video_upload_mic", "drawable");
            ImageView iv = (ImageView) findViewById(R.id.post_video_edit_image);
            iv.setImageDrawable(getResources().getDrawable(mEditVideoMicIconId));

        }

        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_upload", "drawable")) {

            ImageView iv = (ImageView) findViewById(R.id.post_video_upload);
            iv.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(this, 
            "my_openrec_video_upload_upload", "drawable")));

        }

        // A toggle gets a StateListDrawable only when its _off image exists, and the _on image is
        // then looked up too. States are matched in the order they were added, so checked shows
        // _on and any unchecked, unfocused state shows _off.
        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_facebook_off", "drawable")) {

            StateListDrawable sld = new StateListDrawable();
            sld.addState(
                    new int[]{android.R.attr.state_checked},
                    getResources().getDrawable(FileUtils.getResourceId(this, 
                    "my_openrec_video_upload_facebook_on", "drawable")));
            sld.addState(
                    new int[]{-android.R.attr.state_focused},
                    getResources().getDrawable(FileUtils.getResourceId(this, 
                    "my_openrec_video_upload_facebook_off", "drawable")));

            findViewById(R.id.post_video_facebook_button).setBackground(sld);
        }

        // Same checked and unfocused state list for the Twitter toggle.
        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_twitter_off", "drawable")) {

            StateListDrawable sld = new StateListDrawable();
            sld.addState(
                    new int[]{android.R.attr.state_checked},
                    getResources().getDrawable(FileUtils.getResourceId(this, 
                    "my_openrec_video_upload_twitter_on", "drawable")));
            sld.addState(
                    new int[]{-android.R.attr.state_focused},
                    getResources().getDrawable(FileUtils.getResourceId(this, 
                    "my_openrec_video_upload_twitter_off", "drawable")));

            findViewById(R.id.post_video_twitter_button).setBackground(sld);
        }

        // Same state list for the YouTube toggle.
        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_youtube_off", "drawable")) {

            StateListDrawable sld = new StateListDrawable();
            sld.addState(
                    new int[]{android.R.attr.state_checked},
                    getResources().getDrawable(FileUtils.getResourceId(this, 
                    "my_openrec_video_upload_youtube_on", "drawable")));
            sld.addState(
                    new int[]{-android.R.attr.state_focused},
                    getResources().getDrawable(FileUtils.getResourceId(this, 
                    "my_openrec_video_upload_youtube_off", "drawable")));

            findViewById(R.id.post_video_youtube_button).setBackground(sld);
        }

        // Same state list for the niconico toggle.
        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_niconico_off", "drawable")) {

            StateListDrawable sld = new StateListDrawable();
            sld.addState(
                    new int[]{android.R.attr.state_checked},
                    getResources().getDrawable(FileUtils.getResourceId(this, 
                    "my_openrec_video_upload_niconico_on", "drawable")));
            sld.addState(
                    new int[]{-android.R.attr.state_focused},
                    getResources().getDrawable(FileUtils.getResourceId(this, 
                    "my_openrec_video_upload_niconico_off", "drawable")));

            findViewById(R.id.post_video_niconico_button).setBackground(sld);
        }

        // Same state list for the OPENRECTV toggle.
        if (FileUtils.isResourceExists(this, "my_openrec_video_upload_tv_off", "drawable")) {

            StateListDrawable sld = new StateListDrawable();
            sld.addState(
                    new int[]{android.R.attr.state_checked},
                    getResources().getDrawable(FileUtils.getResourceId(this, 
                    "my_openrec_video_upload_tv_on", "drawable")));
            sld.addState(
                    new int[]{-android.R.attr.state_focused},
                    getResources().getDrawable(FileUtils.getResourceId(this, 
                    "my_openrec_video_upload_tv_off", "drawable")));

            findViewById(R.id.openrec_status_button).setBackground(sld);
        }

        // A custom background color tints the header (portrait only), the form background, and the
        // rounded backgrounds of the title and comment fields.
        if (FileUtils.isResourceExists(this, "myOpenrecBackgroundColor", "color")) {

            // 背景
            int bgColorId = FileUtils.getResourceId(this, "myOpenrecBackgroundColor", "color");
            if (!ActivityRotationUtil.isLandscape(this))
                findViewById(R.id.header_bg).setBackgroundColor(getResources().getColor(bgColorId));
            findViewById(R.id.post_video_bg).setBackgroundColor(getResources().getColor(bgColorId));

            // The rounded background is fetched separately for each field and tinted with the
            // custom color before being set on that field.
            GradientDrawable gradientDrawableTitle = (GradientDrawable) getResources()
                    .getDrawable(R.drawable.cornered_backgroud);
            GradientDrawable gradientDrawableComment = (GradientDrawable) getResources()
                    .getDrawable(R.drawable.cornered_backgroud);

            if (gradientDrawableTitle != null)
                gradientDrawableTitle.setColor(getResources().getColor(bgColorId));
            if (gradientDrawableComment != null)
                gradientDrawableComment.setColor(getResources().getColor(bgColorId));

            // タイトル・コメント欄の背景を変更する
            final EditText tx_title = (EditText) findViewById(R.id.post_video_title);
            tx_title.setBackgroundDrawable(gradientDrawableTitle);
            final EditText tx_comment = (EditText) findViewById(R.id.post_video_comment);
            tx_comment.setBackgroundDrawable(gradientDrawableComment);
        }

        //テキストカラー変更
        if (FileUtils.isResourceExists(this, "myOpenrecTextColor", "color")) {

            // A custom text color is applied to every label, field and counter. The header label
            // is changed only in portrait, and the cancel label is null-checked before use.
            final int textColorId = FileUtils.getResourceId(this, "myOpenrecTextColor", "color");

            if (!ActivityRotationUtil.isLandscape(this)) {
                final TextView post_tx_header = (TextView) findViewById(R.id.post_video_text);
                post_tx_header.setTextColor(getResources().getColor(textColorId));
            }

            final TextView post_tx_button = (TextView) findViewById(R.id.post_video_button_text);
            post_tx_button.setTextColor(getResources().getColor(textColorId));

            final TextView post_cancel_button = (TextView) findViewById(R.id.post_video_cancel_button_text);
            if(post_cancel_button!=null)
                post_cancel_button.setTextColor(getResources().getColor(textColorId));

            final TextView post_video_edit_video_tx = (TextView) findViewById(R.id.post_video_edit_video_tx);
            post_video_edit_video_tx.setTextColor(getResources().getColor(textColorId));

            final EditText post_video_title = (EditText) findViewById(R.id.post_video_title);
            post_video_title.setTextColor(getResources().getColor(textColorId));

            final TextView post_video_title_count = (TextView) findViewById(R.id.post_video_title_count);
            post_video_title_count.setTextColor(getResources().getColor(textColorId));

            final TextView post_video_comment_tx = (TextView) findViewById(R.id.post_video_comment_tx);
            post_video_comment_tx.setTextColor(getResources().getColor(textColorId));

            final EditText post_video_comment = (EditText) findViewById(R.id.post_video_comment);
            post_video_comment.setTextColor(getResources().getColor(textColorId));

            final TextView post_video_comment_count = (TextView) findViewById(R.id.post_video_comment_count);
            post_video_comment_count.setTextColor(getResources().getColor(textColorId));

            final TextView post_video_share_tx = (TextView) findViewById(R.id.post_video_share_tx);
            post_video_share_tx.setTextColor(getResources().getColor(textColorId));
        }
    }


    /**
     * Activity 実行時処理。
     * 認証要求のブロードキャストを受け付ける
     */
    @Override
    protected void onResume() {
        LOGD(TAG, "onResume");

        super.onResume();
        // The receiver is created once and registered on every resume. The matching unregister is
        // in onPause.
        if (broadcastReceiver == null) {
            broadcastReceiver = new UploadBroadcastReceiver();
        }

        // Registers through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process with REQUEST_AUTHORIZATION_INTENT reach the receiver.
        IntentFilter filter = new IntentFilter(REQUEST_AUTHORIZATION_INTENT);

        // 認証要求イベントの登録
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

        // Re-enables upload each time the screen returns, for example after AgreementActivity or
        // an SNS or Google login screen. Any exception here is ignored.
        try{
            final View postVideo = findViewById(R.id.post_video_upload);
            postVideo.setEnabled(true);
        } catch (Exception e) {
        }

    }

    /**
     * Activity 不活性化時処理。
     */
    @Override
    protected void onPause() {
        LOGD(TAG, "onPause");

        super.onPause();
        // Balances the registration made in onResume.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Activity 破棄時処理。
     */
    @Override
    protected void onDestroy() {
        LOGD(TAG, "onDestroy");
        // Removes the trim callback added in onCreate, so processComplete is no longer delivered
        // to this instance after it is destroyed.
        OpenrecActivity.removeTrimCallback(this);
        super.onDestroy();

    }

    /**
     * Returns the video length in whole seconds. While sCanPostVideo is true it parses the
     * duration string from RequestUtils.getVideoDuration. Otherwise it derives the length from
     * sTrimmedDuration, which is in milliseconds.
     */
    private int videoLengthCheck() {
        int durationSec = 0;
        if(sCanPostVideo) {
            durationSec = Integer.parseInt(RequestUtils.getVideoDuration(getApplicationContext()));
            LOGD(TAG, "durationSecA:" + durationSec);
        } else {
            // Integer division drops the fraction, for example 95,500 ms gives 95 s.
            durationSec = sTrimmedDuration/1000;
            LOGD(TAG, "durationSecB:" + durationSec);
        }
        return durationSec;
    }

    /**
     * Posts the video. A length over 1800 s shows an alert. When niconico is checked and premium
     * status is not yet confirmed, it starts niconicoUploadAuth, which comes back here after the
     * size check. Otherwise it copies the form into mEntity, registers the movie in the background
     * and, on success, starts the S3 upload and shows the result dialog.
     */
    private void postVideo() {

        LOGD(TAG, "postVideo");

        //ここで各時間を超えていないかチェックしてRETURNする
        int videoDuration = videoLengthCheck();

        // Exactly 1800 s passes, while 1801 s shows the over-30-minute alert, whose positive
        // button re-enables upload.
        if (videoDuration > 1800) {
            //length over 30minutes
            displayAlertByString(
                    getString(R.string.post_video_attention_video_length_over_30min),ALERT_DIALOG_TYPE_ATTENTION_OVER_30MIN);
            return;
        }

        if (mNiconicoButton.isChecked() && !mIsNicoPremium) {

            LOGD(TAG, "call niconicoGetToken");

            // Resets the shared static niconico entity before niconicoUploadAuth fills it from the
            // network.
            NiconicoUploadService.mNicoEntity = new NiconicoUploadService.EntityNicoNico();
            niconicoUploadAuth();

        } else {

            // The form values are copied only on this branch. The niconico branch reaches it
            // later, through nicoMovieSizeCheck calling postVideo again.
            mEntity.comment = mComment.getText().toString();
            mEntity.gameTitle = mTitle.getText().toString();

            // 情報共有有無の判断
            mEntity.isShareToTwitter = mTwitterButton.isChecked();
            mEntity.isShareToFacebook = mFacebookButton.isChecked();
            mEntity.isShareToYoutube = mYoutubeButton.isChecked();
            mEntity.isShareToNiconico = mNiconicoButton.isChecked();
            //OpenRecTV非表示の場合はOpenRec連携アップロードしない
            if (mOpenrecConnectButton.getVisibility() == View.VISIBLE) {
                mEntity.isShareToOpenrec = mOpenrecConnectButton.isChecked();
            }
            // Stores the seconds from videoLengthCheck as a string, for example "95".
            mEntity.videoDuration = String.valueOf(videoDuration);

            // showLoading runs before the task and hideLoading runs in onPostExecute, so the
            // overlay stays up for the whole registration request.
            mHandler = new Handler();
            showLoading();
            // Uses the thread pool executor instead of the default serial one, so this task does
            // not queue behind AsyncTasks started with execute().
            new AsyncTask<Void, Void, AmazonS3NetworkService.EntityS3>() {

                @Override
                protected AmazonS3NetworkService.EntityS3 doInBackground(final Void... params) {

                    AmazonS3NetworkService.EntityS3 entity = null;
                    try {
                        // On NetworkException the message is shown through mHandler on the UI
                        // thread and null is returned. onPostExecute treats null as failure and
                        // re-enables the upload button.
                        entity = RequestUtils.addMovieInfo(PostVideoActivity.this, mEntity);
                    } catch (RequestUtils.NetworkException e) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                final CustomAlertDialog alert = new CustomAlertDialog(
                                        PostVideoActivity.this);
                                alert.showMessage(e.getMessage());
                            }
                        });
                    }
                    return entity;
                }

                @Override
                protected void onPostExecute(final AmazonS3NetworkService.EntityS3 entity) {
                    LOGD(TAG, "postVideo:onPostExecute");
                    hideLoading();
                    if (entity != null) {

                        // For example, with an empty title, a returned game title "Puzzle" and the
                        // comment "first clear", the YouTube title becomes "[Puzzle] first clear".
                        if (TextUtils.isEmpty(mTitle.getText())) {
                            mGameTitle = "[" + entity.gameTitle + "] " + mComment.getText().toString();
                        } else {
                            mGameTitle = mTitle.getText().toString();
                        }
                        entity.YtGameTitle = mGameTitle;
                        entity.chosenAccountName = mChosenAccountName;
                        // canUploadFlg carries the current sCanPostVideo value, which is false
                        // while an icon-video trim is still pending.
                        entity.canUploadFlg = sCanPostVideo;

                        // The only tag sent is the game title from the returned entity.
                        String[] tags = new String[]{entity.gameTitle};
                        LOGD(TAG, "postVideo:startS3Upload");

                        AmazonS3TransferController.upload(PostVideoActivity.this, entity,
                                mEntity.nico_client_id, mEntity.nico_callback_url, tags,
                                mRecMode
                        );
                        // The share URL is made of the api_host_domain string, "movie/", the
                        // returned movieId, an underscore and mEntity.reference_id.
                        final String videoUrl = getString(R.string.api_host_domain)
                                + "movie/" + entity.movieId + "_" + mEntity.reference_id;
                        LOGD(TAG, "videoUrl:" + videoUrl);
                        showPostVideoDialog(videoUrl);
                        // Sets the model-reset preference flag through RequestUtils once the
                        // upload has been handed to the transfer controller.
                        RequestUtils.setPrefModelReset(true, getApplicationContext());
                    } else {
                        // On failure the button is enabled again and mIsNicoPremium is cleared, so
                        // a retry repeats the niconico premium check.
                        findViewById(R.id.post_video_upload).setEnabled(true);
                        mIsNicoPremium = false;
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shows a single-button AlertDialogFragment with the given text, first removing any fragment
     * under the alert_dialog tag. The requestCode comes back in onPositiveClick, which chooses the
     * follow-up action.
     */
    private void displayAlertByString(final String inputText,final int requestCode) {
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        final Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        final AlertDialogFragment newFragment =
                AlertDialogFragment.newInstance(
                        inputText,
                        requestCode,
                        R.layout.fragment_alert_dialog_singlebutton,
                        true,
                        false);

        newFragment.show(ft, "alert_dialog");
    }

    /**
     * Asks RequestUtils.nicoAuth for a niconico URL in the background. A URL that starts with the
     * callback URL is stored as the auth code, and when no valid token exists niconicoGetToken
     * runs. Otherwise, when reAuth is false and a URL came back, AuthWebviewActivity opens it. In
     * every other case the toggle is unchecked.
     */
    private void niconicoAuth(final boolean reAuth) {
        try {
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(final Void... params) {
                    // An IOException leaves the empty string, which fails the prefix test and
                    // leads to the uncheck path.
                    String url = "";

                    LOGD(TAG, "niconicoAuth:doInBackground");
                    try {
                        url = RequestUtils.nicoAuth(getApplicationContext(),
                                mEntity.nico_client_id, mEntity.nico_callback_url);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return url;
                }

                @Override
                protected void onPostExecute(String url) {
                    LOGD(TAG, "niconicoAuth:onPostExecute");
                    if (url != null && url.startsWith(mEntity.nico_callback_url)) {
                        RequestUtils.setPrefAuthcode(url, getApplicationContext());
                        if (!RequestUtils.isEnableNicoNicoToken(getApplicationContext())) {
                            // The toggle and the upload button stay disabled until
                            // niconicoGetToken's onPostExecute enables them again.
                            mNiconicoButton.setEnabled(false);
                            findViewById(R.id.post_video_upload).setEnabled(false);
                            niconicoGetToken();
                        } else {
                            mNiconicoButton.setChecked(true);
                        }

                    } else {
                        if (!reAuth) {
                            if (!TextUtils.isEmpty(url)) {
                                final Intent intent = new Intent(getApplicationContext(), AuthWebviewActivity.class);
                                intent.putExtra("nico_callback_url", mEntity.nico_callback_url);
                                intent.putExtra("data", url);
                                // Request code 10 is handled in onActivityResult: a cancel
                                // unchecks niconico, and any other result starts the token
                                // exchange.
                                startActivityForResult(intent, 10);
                            } else {
                                mNiconicoButton.setChecked(false);
                            }
                        } else {
                            mNiconicoButton.setChecked(false);
                        }
                    }
                }
            }.execute();
        } catch (Exception e) {
            LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * Exchanges the stored niconico_authorizationcode for a token in the background, using the
     * client id, secret and callback URL. The toggle ends up checked only on success. The toggle
     * and the upload button are enabled again either way, undoing what the callers disabled.
     */
    private void niconicoGetToken() {

        try {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(final Void... params) {
                    boolean result = false;

                    SharedPreferences sp =
                            getApplicationContext().getSharedPreferences(PREFERENCES,
                                    Context.MODE_PRIVATE);
                    String code = sp.getString("niconico_authorizationcode", null);

                    LOGD(TAG, "authorization code loaded");
                    LOGD(TAG, "niconicoGetToken:doInBackground");
                    try {
                        result = RequestUtils.nicoToken(getApplicationContext(), code,
                                mEntity.nico_client_id, mEntity.nico_client_secret,
                                mEntity.nico_callback_url);
                    } catch (RequestUtils.NetworkException e) {
                        // A NetworkException leaves result false, so the toggle is unchecked.
                        e.printStackTrace();
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    LOGD(TAG, "niconicoGetToken:onPostExecute");
                    if (result) {
                        mNiconicoButton.setChecked(true);
                    } else {
                        mNiconicoButton.setChecked(false);
                    }
                    mNiconicoButton.setEnabled(true);
                    findViewById(R.id.post_video_upload).setEnabled(true);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * Fetches the niconico upload entity into the shared NiconicoUploadService.mNicoEntity in the
     * background, then branches on whether premium equals "1". A premium user goes straight to
     * nicoMovieSizeCheck, or waits for processComplete while a trim is pending. A non-premium user
     * gets the general-user alert, and niconico is unchecked.
     */
    private void niconicoUploadAuth() {
        try {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(final Void... params) {
                    LOGD(TAG, "niconicoUploadAuth:doInBackground");
                    try {
                        NiconicoUploadService.mNicoEntity =
                                RequestUtils.nicoUploadAuth(getApplicationContext());
                    } catch (RequestUtils.NetworkException e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                protected void onPostExecute(final Void aVoid) {
                    LOGD(TAG, "niconicoUploadAuth:onPostExecute");
                    LOGD(TAG, "niconicoUploadAuth:sCanPostVideo:" + sCanPostVideo);

                    boolean isPremiumUser = NiconicoUploadService.mNicoEntity.premium.equals("1");

                    if(sCanPostVideo){
                        if(isPremiumUser){
                            nicoMovieSizeCheck();
                        }else{
                            //general user
                            LOGD(TAG, "call nicoGeneralAlert A");
                            nicoGeneralAlert();
                        }
                    } else {
                        //プレミアムの場合のみiconVideo処理待ちにする
                        if(isPremiumUser) {
                            // mIsQueuing makes processComplete resume with nicoMovieSizeCheck once
                            // the trim finishes. The loading overlay stays up while it waits.
                            mIsQueuing = true;
                            showLoading();
                        }else{
                            LOGD(TAG, "call nicoGeneralAlert B");
                            nicoGeneralAlert();
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * Shows the general-user alert, whose positive button re-enables upload. It also unchecks
     * niconico, which saves off through the toggle's listener, so the next press uploads without
     * niconico.
     */
    private void nicoGeneralAlert() {
        LOGD(TAG, "nicoGeneralAlert");
        displayAlertByString(
                getString(R.string.post_video_attention_nico_general),ALERT_DIALOG_TYPE_NICO_GENERAL);
        mNiconicoButton.setChecked(false);

    }

    /**
     * Checks the game movie file for premium users against 100,000,000 bytes. A 120,000,000-byte
     * file shows the trim alert, while 80,000,000 bytes sets mIsNicoPremium and calls postVideo
     * again, which now skips the niconico branch. File.length returns 0 for a missing file, so a
     * missing file passes.
     */
    private void nicoMovieSizeCheck() {
        LOGD(TAG, "nicoMovieSizeCheck");

        File iFile = new File(
                RequestUtils.getFilePath(
                        "openrec_game_movie_path", getApplicationContext()));

        long fileSize = iFile.length();

        boolean isPremiumUser = NiconicoUploadService.mNicoEntity.premium.equals("1");
        if (isPremiumUser && fileSize > 100000000L) {

            //  Premiumユーザでファイルサイズが100MBを超えている
            hideLoading();
            displayAlertByString(
                    getString(R.string.post_video_attention_trim),ALERT_DIALOG_TYPE_ATTENTION_TRIM);
            // After the rejection the shared niconico entity is cleared. postVideo builds a new
            // one on the next attempt.
            NiconicoUploadService.mNicoEntity = null;

        } else {

            mIsNicoPremium = isPremiumUser;
            postVideo();
        }
    }

    /**
     * Opens SnsAuthActivity on the share login page with "FB" or "TW" as the share type and the
     * share type as the request code. Other types start nothing, though the transition override
     * still runs.
     */
    private void startSnsAuth(int shareType) {
        Intent intent = new Intent(this, SnsAuthActivity.class);
        intent.putExtra("jp.co.dalrizo.openrec_android.EXTRA_WEB_URL",
                getString(R.string.api_host) + "mobile_api/share/login_2");

        switch (shareType) {
            case AUTH_TYPE_FACEBOOK:
                intent.putExtra("jp.co.dalrizo.openrec_android.EXTRA_SHARE_TYPE", "FB");
                startActivityForResult(intent,AUTH_TYPE_FACEBOOK);
                break;

            case AUTH_TYPE_TWITTER:
                intent.putExtra("jp.co.dalrizo.openrec_android.EXTRA_SHARE_TYPE", "TW");
                startActivityForResult(intent,AUTH_TYPE_TWITTER);
                break;

            default:
                break;
        }
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    /**
     * Shows PostVideoDialogFragment with the movie URL, developer key, nickname, movie id,
     * OPENRECTV connection status and private flag under the "dialog" tag, first removing any
     * previous fragment with that tag.
     */
    private void showPostVideoDialog(final String videoUrl) {

        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        final Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        final PostVideoDialogFragment newFragment =
                PostVideoDialogFragment.newInstance(
                        videoUrl, mEntity.devKey,
                        mEntity.nickname,
                        mEntity.movieId,
                        mOpenRecConnectStatus,
                        mEntity.isPrivateUpload);

        newFragment.show(ft, "dialog");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results are handled in two passes. The if-chain covers the editor, both agreements, the
        // niconico web login (10) and cancelled SNS logins. The switch below then handles the
        // Google request codes. No code is handled by both.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EDIT_VIDEO_ACTIVITY) {

            //編集の有無でアイコンを切り替える
            ImageView image = (ImageView) findViewById(R.id.post_video_edit_image);
            // RESULT_OK from the editor means an edit was made, so the camera icon replaces the
            // mic icon. Any other result puts the mic icon back.
            if (resultCode == RESULT_OK) {
                image.setImageResource(R.drawable.video_upload_camera);
            } else {
                image.setImageResource(mEditVideoMicIconId);
            }
        } else if (requestCode == AGREEMENT_ACTIVITY) {
            // After the EULA is accepted, the upload continues directly with preparePreferences
            // and postVideo.
            if (resultCode == RESULT_OK) {
                // 編集挿し込みした場合のiconVideoのpathの読み替え
                preparePreferences();

                postVideo();
            }
        } else if (requestCode == NICO_AGREEMENT_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                niconicoAuth(false);
            } else if (resultCode == RESULT_CANCELED) {
                mNiconicoButton.setChecked(false);
            }
        } else if (requestCode == 10) {
            // Any result other than a cancel from the niconico web view is taken as a received
            // code. The token exchange starts with the toggle and the upload button disabled until
            // it finishes.
            if (resultCode == RESULT_CANCELED) {
                mNiconicoButton.setChecked(false);
            } else {
                mNiconicoButton.setEnabled(false);
                findViewById(R.id.post_video_upload).setEnabled(false);
                niconicoGetToken();
            }

        }else if(resultCode == RESULT_CANCELED) {
            // シェア選択状態の変更
            switch (requestCode) {
                case AUTH_TYPE_FACEBOOK: {
                    mFacebookButton.setChecked(false);
                    break;
                }
                case AUTH_TYPE_TWITTER: {
                    mTwitterButton.setChecked(false);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        switch (requestCode){
            // When Play Services is fixed, the flow continues to account selection or the token
            // request. Otherwise the availability check runs again, which shows the error dialog
            // again if the error is still recoverable.
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    haveGooglePlayServices();
                } else {
                    checkGooglePlayServicesAvailable();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // A picked account is set on the credential and saved to preferences, then tryAuth
                // requests the YouTube token. Cancelling the picker unchecks YouTube, which saves
                // off through its listener.
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        mChosenAccountName = accountName;
                        credential.setSelectedAccountName(accountName);
                        saveAccount();
                        tryAuth();
                    }
                }else if(resultCode == RESULT_CANCELED) {
                    LOGD(TAG, "REQUEST_ACCOUNT_PICKER:RESULT_CANCELED");
                    mYoutubeButton.setChecked(false);
                }
                break;
            case REQUEST_AUTHORIZATION:
                // Declining the Google consent screen unchecks YouTube.
                if(resultCode == RESULT_CANCELED) {
                    LOGD(TAG, "REQUEST_AUTHORIZATION RESULT_CANCELED");
                    mYoutubeButton.setChecked(false);
                }
                break;
        }
    }

    /**
     * Shows the Play Services error dialog on the UI thread. Its result comes back in
     * onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        connectionStatusCode,
                        PostVideoActivity.this,
                        REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }

    /**
     * Returns false only for a user-recoverable Play Services error, after showing its dialog.
     * Success and unrecoverable errors both return true.
     */
    private boolean checkGooglePlayServicesAvailable() {
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        return true;
    }

    /**
     * Without a selected account the account picker opens first. Otherwise the token is requested
     * right away.
     */
    private void haveGooglePlayServices() {
        // check if there is already an account selected
        if(credential.getSelectedAccountName() == null) {
            // ask user to choose account
            chooseAccount();
        } else {
            // request a token
            tryAuth();
        }
    }

    /**
     * The picker's result arrives in onActivityResult under REQUEST_ACCOUNT_PICKER.
     */
    private void chooseAccount() {
        startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Fills in missing paths before upload. When no game movie path is stored and no trim is
     * pending, it stores MovieEditModel's video path. When no face-camera path is stored but a
     * playing face-camera path is, it copies that path over. apply writes to disk later, but later
     * reads already see the new values.
     */
    private void preparePreferences() {

        SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String moviePath = sp.getString("openrec_game_movie_path", null);

        if (moviePath == null && sCanPostVideo) {
            String origPath = MovieEditModel.getVideoPath(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("openrec_game_movie_path", origPath);
            editor.apply();
        }

        String facecamPath = sp.getString("openrec_facecam_movie_path", null);
        String playingFacecamPath = sp.getString(
                "openrec_playing_facecam_movie_path", null);
        if (facecamPath == null && playingFacecamPath != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("openrec_facecam_movie_path", playingFacecamPath);
            editor.apply();
        }
    }


    /**
     * Restores the last chosen Google account into the credential. A null name leaves no account
     * selected, which makes haveGooglePlayServices open the picker.
     */
    private void loadAccount() {
        SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mChosenAccountName = sp.getString(ACCOUNT_KEY, null);
        credential.setSelectedAccountName(mChosenAccountName);
    }

    /**
     * Saves the account under ACCOUNT_KEY so loadAccount can restore it in a later session.
     */
    private void saveAccount() {
        SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        sp.edit().putString(ACCOUNT_KEY, mChosenAccountName).apply();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPositiveClick(final int requestCode) {
        // Each attention alert re-enables the upload button that the click handler disabled. The
        // missing-video alert closes the screen with the close animation. Other codes do nothing.
        switch (requestCode) {
            case ALERT_DIALOG_TYPE_NETWORK_UNCONNECTED:
            case ALERT_DIALOG_TYPE_ATTENTION_OVER_30MIN:
            case ALERT_DIALOG_TYPE_ATTENTION_TRIM:
            case ALERT_DIALOG_TYPE_NICO_GENERAL:
            case ALERT_DIALOG_TYPE_ATTENTION_3G:{
                findViewById(R.id.post_video_upload).setEnabled(true);
                break;
            }
            case ALERT_DIALOG_TYPE_DISABLE_LOAD_VIDEO:{

                finish();
                overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);

                break;

            }

            default:
                // nop
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNegativeClick(final int requestCode) {
    }

    /**
     * Requests a YouTube OAuth token for mChosenAccountName in the background to bring up consent.
     * A UserRecoverableAuthException launches its consent intent under REQUEST_AUTHORIZATION.
     * Other failures are only logged. The token is not stored, and onPostExecute does nothing with
     * the result.
     */
    private void tryAuth() {

        try {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(final Void... params) {
                    boolean result = true;
                    LOGD(TAG, "tryAuth doInBackground");
                    try {
                        String SCOPE_STRING = "oauth2:profile " + "https://www.googleapis.com/auth/youtube";
                        GoogleAuthUtil.getToken(getApplicationContext(),
                                mChosenAccountName, SCOPE_STRING);
                    } catch (GooglePlayServicesAvailabilityException playEx) {
                        LOGD(TAG, "tryAuth GooglePlayServicesAvailabilityException");
                    } catch (UserRecoverableAuthException userAuthEx) {
                        LOGD(TAG, "tryAuth UserRecoverableAuthException");
                        // Start the user recoverable action using the intent returned by
                        // getIntent()
                        startActivityForResult(
                                userAuthEx.getIntent(),
                                REQUEST_AUTHORIZATION);

                        result = false;
                    } catch (IOException transientEx) {
                        // network or server error
                        LOGD(getClass().getSimpleName(), transientEx.getMessage());
                    } catch (GoogleAuthException authEx) {
                        // authentication failure
                        LOGD(getClass().getSimpleName(), authEx.getMessage());
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(final Boolean aBoolean) {
                    LOGD(TAG, "tryAuth onPostExecute");
                    super.onPostExecute(aBoolean);
                }
            }.execute();
        } catch (Exception e) {
            LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * iconVideo処理の終了を受け取るコールバックメソッド。
     */
    @Override
    public void processComplete(final boolean hasIconVideo) {
        LOGD(TAG, "processComplete");

        // Trim callback registered in onCreate. hasIconVideo true leaves everything waiting.
        // Otherwise the trim is finished and sCanPostVideo becomes true. If a premium niconico
        // upload was queued, the flag is cleared and nicoMovieSizeCheck resumes on the UI thread.
        if (!mIsQueuing && !hasIconVideo) {

            sCanPostVideo = true;

        } else if (mIsQueuing && !hasIconVideo) {
                //ニコアップロード処理待ちの場合のみ、サイズチェック
                sCanPostVideo = true;
                mIsQueuing = false;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nicoMovieSizeCheck();
                    }
                });
        } else {
            LOGD(TAG, "wait till iconVideo edit");
        }
    }

    /**
     * Disables the help button, switches the loading fragment to UPDATE mode and adds it to
     * post_video_loading unless it is already added.
     */
    private void showLoading() {
        mSnsHelpButton.setEnabled(false);

        // Progress
        mLoadingFragment.setCurrentMode(LoadingFragment.Mode.UPDATE);

        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (!mLoadingFragment.isAdded()) {
            ft.add(R.id.post_video_loading, mLoadingFragment);
            ft.commit();
        }
    }

    /**
     * Removes the overlay and enables help again only when the overlay is attached, so a call
     * without a prior showLoading changes nothing.
     */
    private void hideLoading() {
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (mLoadingFragment.isAdded()) {
            ft.remove(mLoadingFragment);
            ft.commit();

            mSnsHelpButton.setEnabled(true);
        }

    }

    /**
     * OpenrecTv連携ボタンの表示設定をSharedPreferenceで保存する
     *
     * @param volume 表示/非表示の設定
     */
    private void saveOpenrecTvButtonVisibility(boolean volume) {
        SharedPreferences.Editor editor =
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        // Written after each LoginUserInfo load, so the next onCreate can show or hide the toggle
        // before that load finishes.
        editor.putBoolean(PREFERENCE_VISIBLE_WITH_OPENRECTV, volume);
        editor.apply();
    }

    /**
     * OpenrecTv連携ボタンの表示設定をSharedPreferenceから取得する
     *
     * @return View の表示状態
     */
    private int getOpenrecTvButtonVisibility() {
        // GONE is the default when nothing was saved, for example on first launch.
        int volume = View.GONE;
        SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (sp.getBoolean(PREFERENCE_VISIBLE_WITH_OPENRECTV, false)) {
            volume = View.VISIBLE;
        }
        return volume;
    }

    /**
     * 各アップロードタイプのチェックON/OFF設定をSharedPreferenceに保存する
     *
     * @param shareType アップロード対象
     * @param volume    ON/OFFの設定
     */
    public void saveShareButtonState(final int shareType, final boolean volume) {
        SharedPreferences.Editor editor =
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        // An unknown share type falls to default and applies an empty edit.
        switch (shareType) {
            case AUTH_TYPE_FACEBOOK: {
                editor.putBoolean(PREFERENCE_SHARE_WITH_FACEBOOK, volume);
                break;
            }
            case AUTH_TYPE_TWITTER: {
                editor.putBoolean(PREFERENCE_SHARE_WITH_TWITTER, volume);
                break;
            }
            case AUTH_TYPE_YOUTUBE: {
                editor.putBoolean(PREFERENCE_SHARE_WITH_YOUTUBE, volume);
                break;
            }
            case AUTH_TYPE_NICONICO:{
                editor.putBoolean(PREFERENCE_SHARE_WITH_NICONICO, volume);
                break;
            }
            case AUTH_TYPE_OPENRECTV:{
                editor.putBoolean(PREFERENCE_SHARE_WITH_OPENRECTV, volume);
                break;
            }
            default:
                break;
        }
        editor.apply();
    }

    /**
     * 各アップロードタイプの最終チェックON/OFF状態をSharedPreferenceから取得する
     *
     * @param shareType アップロード対象
     * @return 最終選択状態
     */
    private boolean getShareButtonState(int shareType) {
        // Returns false for unknown types and for types that were never saved.
        boolean checkState = false;
        SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        switch (shareType) {
            case AUTH_TYPE_FACEBOOK: {
                checkState = sp.getBoolean(PREFERENCE_SHARE_WITH_FACEBOOK, false);
                break;
            }
            case AUTH_TYPE_TWITTER: {
                checkState = sp.getBoolean(PREFERENCE_SHARE_WITH_TWITTER, false);
                break;
            }
            case AUTH_TYPE_YOUTUBE: {
                checkState = sp.getBoolean(PREFERENCE_SHARE_WITH_YOUTUBE, false);
                break;
            }
            case AUTH_TYPE_NICONICO:{
                checkState = sp.getBoolean(PREFERENCE_SHARE_WITH_NICONICO, false);
                break;
            }
            case AUTH_TYPE_OPENRECTV:{
                checkState = sp.getBoolean(PREFERENCE_SHARE_WITH_OPENRECTV, false);
                break;
            }
            default:
                break;
        }
        return checkState;
    }


    /**
     * 文字列の文字数制限を行う InputFilter クラス
     */
    public class InputLengthFilter implements InputFilter {

        /**
         * Maximum length counted in Unicode code points, not chars.
         */
        private final int mMax;

        public InputLengthFilter(final int max) {
            mMax = max;
        }

        /**
         * Counts the existing text in code points and returns "" when the field is full. When the
         * insertion has more code points than remain, it walks the source, stepping over surrogate
         * pairs as single code points, and returns the prefix that fits. For example, with max
         * 255, 253 code points present and "abcd" typed, keep is 2 and "ab" is returned.
         */
        @Override
        public CharSequence filter(final CharSequence source, final int start,
                                   final int end, final Spanned dest,
                                   final int dstart, final int dend) {

            // 補助文字処理用対応処理
            int realLen =  dest.toString().codePointCount(0, dest.length());

            int keep = mMax - realLen;
            if (keep <= 0) {
                return "";
            }else {
                int sourceRealLen = source.toString().codePointCount(start, source.length());
                if (keep < sourceRealLen) {
                    int i;
                    for (i = start; i <= end; i++) {
                        if (Character.isSurrogatePair(source.charAt(i), source.charAt(i + 1))) {
                            i++;
                        }
                        if (--keep <= 0) {
                            break;
                        }
                    }
                    return source.subSequence(start, i + 1);
                }
            }
            return source;
        }

        /**
         * 最大文字数を取得します。
         *
         * @return 最大数
         */
        public int getMax() {
            return mMax;
        }
    }

    /*
     * 認証要求のブロードキャストを受け取り、認証画面を起動する
     */
    private class UploadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the authorization action is handled. The nested intent under
            // REQUEST_AUTHORIZATION_INTENT_PARAM is started under REQUEST_AUTHORIZATION, whose
            // cancel result unchecks YouTube.
            if (intent.getAction().equals(REQUEST_AUTHORIZATION_INTENT)) {
                LOGD(TAG, "Request auth received - executing the intent");
                Intent toRun = intent.getParcelableExtra(REQUEST_AUTHORIZATION_INTENT_PARAM);
                startActivityForResult(toRun, REQUEST_AUTHORIZATION);
            }
        }
    }
}
