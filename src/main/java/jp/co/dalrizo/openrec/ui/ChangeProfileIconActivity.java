/*
 * Runs a short flow in which the user picks a profile icon from the camera or the gallery, crops
 * it to a square and gets its file path back. A list dialog starts the flow. The chosen app writes
 * or returns an image, which DownloadSelectFileTask copies into a cache file off the main thread
 * before the crop app is launched with the icon file as its output. A status extra kept on the
 * activity's own Intent records whether a dialog, an external app or the finish step is current.
 * onCreate, checkDialogFinish and finish(int, Intent) read it to decide whether to close, and
 * every exit deletes the cache file.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import java.io.File;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.ImageUtil;

public class ChangeProfileIconActivity extends FragmentActivity implements ListDialogFragment.OnSelectItemListener,
        ConfirmDialogFragment.OnButtonClickListener {
    /**
     * The status lives as an extra on getIntent() and is rewritten with setIntent. Dialog
     * callbacks consult it so that they close the activity only while a dialog is the current
     * step.
     */
    private static final String ACTIVITY_STATUS_KEY = "state";
    private static final int ACTIVITY_STATUS_NONE = 0;
    private static final int ACTIVITY_STATUS_SHOW_DIALOG = 1;
    private static final int ACTIVITY_STATUS_SHOW_EXTERNAL = 2;
    private static final int ACTIVITY_STATUS_FINISH = 3;

    private static final String PROFILE_ICON_DIR_NAME = "profile";
    private static final String PROFILE_ICON_FILE_NAME = "profile_icon_image.png";
    private static final String PROFILE_ICON_CACHE_FILE_NAME = "profile_icon_cache_image.png";
    /**
     * Selectors for getIconImagePath: the final cropped icon, or the temporary file used as camera
     * output and crop input.
     */
    private static final int PROFILE_ICON_TYPE_IMAGE = 0;
    private static final int PROFILE_ICON_TYPE_CACHE = 1;

    /**
     * Distinguish results in onActivityResult; gallery and camera share one branch.
     */
    private static final int REQUEST_START_GALLERY = 0;
    private static final int REQUEST_START_CAMERA = 1;
    private static final int REQUEST_START_TRIM = 2;

    /**
     * Result extras: a delete flag and the absolute path of the cropped icon file.
     */
    public static final String RESULT_EXTRA_ICON_DELETE_KEY = "delete";
    public static final String RESULT_EXTRA_ICON_DATA_KEY = "data";

    /**
     * ChangeProfileIconActivityを開始する.
     *
     * @param activity      開始元のActivity
     * @param requestCode   リクエストコード
     */
    public static void startActivity(final Activity activity, final int requestCode) {
        // The caller later receives RESULT_OK with the extras above, or RESULT_CANCELED, under
        // requestCode.
        final Intent intent = new Intent(activity, ChangeProfileIconActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Set only when the crop retry also fails to launch, so that a cancelled crop result shows the
     * crop error instead of closing silently.
     */
    private boolean mFailedStartCrop = false;
    private Handler mHandler = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ActivityRotationUtil.setRotation(this)) {
        }

        mHandler = new Handler();

        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }

        setContentView(R.layout.activity_change_profile_icon);

        // A fresh start opens the source picker. On recreation, a SHOW_DIALOG status closes the
        // activity as cancelled instead of showing the dialog again.
        if (savedInstanceState == null) {
            showSelectTargetDialog();
        } else {
            if (intent.getIntExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_NONE) == ACTIVITY_STATUS_SHOW_DIALOG) {
                finish(RESULT_CANCELED);
            }
        }
    }

    private void finish(int resultCode) {
        finish(resultCode, null);
    }
    /**
     * The first call stores FINISH, sets the result and finishes. A later call finds FINISH
     * already set and only deletes the cache file, so an onDismiss that follows onClose cannot set
     * a second result. With no Intent, the guard is skipped and the activity always finishes.
     */
    private void finish(int resultCode, Intent intent) {
        boolean dialogShow = false;
        final Intent setting = getIntent();
        if (setting != null) {
            if (setting.getIntExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_NONE) != ACTIVITY_STATUS_FINISH) {
                setting.putExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_FINISH);
                setIntent(setting);
            } else {
                dialogShow = true;
            }
        }

        // The cache copy is no longer needed once the flow ends. finish() deletes it again, and
        // deleting a missing file just returns false.
        new File(getIconImagePath(this, PROFILE_ICON_TYPE_CACHE)).delete();

        if (!dialogShow) {
            if (intent == null) {
                setResult(resultCode);
            } else {
                setResult(resultCode, intent);
            }
            finish();
        }
    }

    @Override
    public void finish() {
        // Exits that call finish() directly, not through finish(int, Intent), also remove the
        // cache file.
        new File(getIconImagePath(this, PROFILE_ICON_TYPE_CACHE)).delete();
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showSelectTargetDialog() {
        Intent setting = getIntent();
        if (setting == null) {
            setting = new Intent();
        }
        // The SHOW_DIALOG status makes a cancel or dismiss of the list close the activity through
        // checkDialogFinish.
        setting.putExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_SHOW_DIALOG);
        setIntent(setting);

        final int color[] = new int[] { getResources().getColor(R.color.black), getResources().getColor(R.color.black),
                getResources().getColor(android.R.color.holo_red_light) };
        final boolean[] enable = new boolean[] { true, true };
        final ListDialogFragment ldf = ListDialogFragment.newInstance(R.string.trimming_target_title,
                R.array.trimming_target_list, color, enable, 0, this);
        ldf.show(getFragmentManager(), "dialog");

        // Each new source choice starts with the crop-failure mark cleared.
        mFailedStartCrop = false;
    }

    @Override
    public void onSelectItem(int requestCode, int position) {
        // Positions 0 and 1 launch the camera or gallery, and both switch the status to
        // SHOW_EXTERNAL, so a later dismiss callback leaves the activity open. Any other position
        // is handled as a cancel.
        switch (position) {
        case 0:
            startCamera();
            break;
        case 1:
            startGallery();
            break;
        default:
            onCancel(requestCode);
            break;
        }
    }

    @Override
    public void onDismiss(int requestCode) {
        checkDialogFinish();
    }
    @Override
    public void onCancel(int requestCode) {
        checkDialogFinish();
    }

    private void checkDialogFinish() {
        final Intent intent = getIntent();
        // Closes only while a dialog is the current step, or when there is no Intent. After an
        // external app has started or finishing has begun, these callbacks do nothing.
        if ((intent == null) || (intent.getIntExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_NONE) == ACTIVITY_STATUS_SHOW_DIALOG)) {
            finish(RESULT_CANCELED);
        }
    }

    private void showErrorDialog(int msgId) {
        Intent setting = getIntent();
        if (setting == null) {
            setting = new Intent();
        }
        // The error dialog counts as a dialog step, so its onClose ends the flow with
        // RESULT_CANCELED.
        setting.putExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_SHOW_DIALOG);
        setIntent(setting);

        FragmentManager fm = getFragmentManager();
        Fragment f = fm.findFragmentByTag("dialog");
        // Removes any confirm dialog already under the "dialog" tag so that only one is shown.
        // commitAllowingStateLoss lets the removal go ahead even when this runs after state was
        // saved, as it can from onActivityResult or onPostExecute.
        if (f instanceof ConfirmDialogFragment) {
            ((ConfirmDialogFragment)f).dismiss();
            fm.beginTransaction().remove(f).commitAllowingStateLoss();
        }
        ConfirmDialogFragment cdf = ConfirmDialogFragment.newInstance(getString(msgId), 0);
        cdf.show(getFragmentManager(), "dialog");
    }

    @Override
    public void onClose(int requestCode) {
        finish(RESULT_CANCELED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful pick moves on to copying and cropping, while a cancelled pick reopens the
        // source list. A cancelled crop closes the activity unless mFailedStartCrop marks a failed
        // launch; in that case the error is shown and the mark is cleared.
        switch (requestCode) {
        case REQUEST_START_GALLERY:
        case REQUEST_START_CAMERA:
            if (resultCode == RESULT_OK) {
                startTrim(data);
            } else {
                showSelectTargetDialog();
            }
            break;
        case REQUEST_START_TRIM:
            if (resultCode == RESULT_OK) {
                returnTrimmingData();
            } else {
                if (mFailedStartCrop) {
                    showErrorDialog(R.string.error_start_crop);
                    mFailedStartCrop = false;
                } else {
                    finish(RESULT_CANCELED);
                }
            }
            break;
        }
    }

    private void startCamera() {
        // SHOW_EXTERNAL is set first so that dismissing the list does not close the activity while
        // the camera runs.
        setExternalState();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes straight to the cache file. If its result carries no Uri, the
        // background task uses that file as it is.
        Uri file = Uri.fromFile(new File(getIconImagePath(this, PROFILE_ICON_TYPE_CACHE)));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, file);

        try {
            // When no app handles the intent, the exception leads to an error dialog whose close
            // ends the flow.
            startActivityForResult(intent, REQUEST_START_CAMERA);
        } catch (Exception e) {
            showErrorDialog(R.string.error_start_camera);
        }
    }
    private void startGallery() {
        setExternalState();

        // A gallery pick returns a content Uri in data.getData(), which the background task copies
        // into the cache file.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_START_GALLERY);
        } catch (Exception e) {
            showErrorDialog(R.string.error_start_gallery);
        }
    }
    private void deleteProfileIcon() {
        new File(getIconImagePath(this, PROFILE_ICON_TYPE_IMAGE)).delete();
        Intent intent = new Intent();
        intent.putExtra(RESULT_EXTRA_ICON_DELETE_KEY, true);
        finish(RESULT_OK, intent);
    }

    private void startTrim(Intent data) {
        // The cache path is both the copy target for a picked Uri and the file the camera has
        // already written.
        final String inputFilePath = getIconImagePath(this, PROFILE_ICON_TYPE_CACHE);
        Uri uri = null;
        boolean error = false;
        if (data != null) {
            uri = data.getData();
        }

        if (error) {
            showSelectTargetDialog();
        } else {
            new DownloadSelectFileTask(inputFilePath, uri).execute();
        }
    }
    /**
     * Copies and processes the chosen image off the UI thread while a progress dialog is shown. It
     * then passes the result path to the crop app, or shows a load error when that path is null.
     */
    private class DownloadSelectFileTask extends AsyncTask<Void, Void, String> {
        private Uri mUri;
        private String mPath;
        private ProgressDialogFragment mProgress = null;

        public DownloadSelectFileTask(String path, Uri uri) {
            mUri = uri;
            mPath = path;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Copies only when a Uri came back and does not already point at the cache path. For
            // example, a camera returning the cache file's own file Uri skips the copy. The path
            // returned by FileUtils replaces mPath and becomes the task's result.
            if (mUri != null && !mPath.equals(mUri.getPath())) {
                mPath = FileUtils.copyFileFromContentProvider(getApplicationContext(), mUri, mPath);
            }
            ImageUtil.convertRotateImage(mPath, 1000);
            return mPath;
        }

        @Override
        protected void onPreExecute() {
            if (mProgress != null) {
                mProgress.getDialog().dismiss();
            }
            mProgress = ProgressDialogFragment.newInstance(null, "loading");
            mProgress.show(getFragmentManager(), "progress");
        }

        @Override
        protected void onPostExecute(String outputPath) {
            try {
                // Any failure while dismissing is ignored so the result below is still handled.
                mProgress.getDialog().dismiss();
            } catch (Exception e) {
            }
            if (outputPath == null) {
                showErrorDialog(R.string.error_load_image);
            } else {
                // The original Uri is passed on so the crop app can read the source directly when
                // one exists.
                startCropApp(outputPath, mUri);
            }
        }
    }

    private void startCropApp(final String path, final Uri uri) {
        setExternalState();
        // Asks for a square crop of trim_image_size pixels per side, written to the icon file
        // instead of returned as data.
        final int size = getResources().getDimensionPixelSize(R.dimen.trim_image_size);
        final String output = getIconImagePath(this, PROFILE_ICON_TYPE_IMAGE);
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(output)));
        // When a Uri was picked, it replaces the cache file Uri as the crop input.
        if (uri != null) {
            intent.setData(uri);
        }

        try {
            // Cleared before each launch so that only a failed retry leaves it set.
            mFailedStartCrop = false;
            startActivityForResult(intent, REQUEST_START_TRIM);
        } catch (Exception e) {
            // The retry drops the original Uri and uses only the local file. It is posted to run
            // right away, since no REQUEST_START_TRIM result follows a failed launch.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
                    intent.putExtra("outputX", size);
                    intent.putExtra("outputY", size);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("scale", true);
                    intent.putExtra("return-data", false);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(output)));

                    try {
                        mFailedStartCrop = false;
                        startActivityForResult(intent, REQUEST_START_TRIM);
                    } catch (Exception ex) {
                        // Marks the failure so that a later cancelled crop result shows the crop
                        // error again instead of closing silently.
                        mFailedStartCrop = true;
                        showErrorDialog(R.string.error_start_crop);
                    }
                }
            });
        }
    }
    /**
     * Marks an external app as current so checkDialogFinish ignores dialog callbacks until the
     * next dialog sets SHOW_DIALOG again.
     */
    private void setExternalState() {
        Intent setting = getIntent();
        if (setting == null) {
            setting = new Intent();
        }
        setting.putExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_SHOW_EXTERNAL);
        setIntent(setting);
    }


    private void returnTrimmingData() {
        Intent intent = new Intent();
        String outFile = getIconImagePath(this, PROFILE_ICON_TYPE_IMAGE);
        // RESULT_OK alone is not enough: the icon file must exist, otherwise the trimming error
        // dialog appears and its close ends the flow as cancelled.
        if (new File(outFile).exists()) {
            intent.putExtra(RESULT_EXTRA_ICON_DELETE_KEY, false);
            intent.putExtra(RESULT_EXTRA_ICON_DATA_KEY, outFile);
            finish(RESULT_OK, intent);
        } else {
            showErrorDialog(R.string.error_trimming);
        }
    }

    /**
     * Builds absolute paths in the internal "profile" output directory and creates that directory
     * when it is missing, so callers can write there. An unknown type throws
     * IllegalArgumentException before any directory is created.
     */
    private static String getIconImagePath(final Context context, final int type) {
        String dirName = MovieEditModel.getOutputFilePathInternal(context, PROFILE_ICON_DIR_NAME);
        File dir = new File(dirName);
        File file = null;

        switch (type) {
        case PROFILE_ICON_TYPE_IMAGE:
            file = new File(dir, PROFILE_ICON_FILE_NAME);
            break;
        case PROFILE_ICON_TYPE_CACHE:
            file = new File(dir, PROFILE_ICON_CACHE_FILE_NAME);
            break;
        default:
            throw new IllegalArgumentException("error type:profile icon type:" + type);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return file.getAbsolutePath();
    }
}
