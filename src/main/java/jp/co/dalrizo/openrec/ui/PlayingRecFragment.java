/*
 * Drives a recorder during playback from a fragment that exists only while a recording runs. The
 * static startRec switches to the UI thread and does nothing if a fragment with the playing_rec
 * tag already exists. Otherwise it saves the normalized recording type, saves a new edit model,
 * deletes earlier recording files, and adds the fragment with its arguments. onCreateView picks
 * the native or normal recorder from those arguments and starts it. Recording ends through
 * stopRec: when the fragment pauses, or from either button of the failure dialog. Each path also
 * removes the fragment.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.recorder.PlayerRecorderBase;
import jp.co.dalrizo.openrec.recorder.PlayingRecorderNative;
import jp.co.dalrizo.openrec.recorder.PlayingRecorderNormal;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;

/**
 * 再生中の録画をするためのクラス
 */

public class PlayingRecFragment extends Fragment {
    public static final String TAG_FRAGMENT_PLAYING_REC = "playing_rec";
    /**
     * Recording modes; any other value, including RECORDING_UNKNOWN, is handled as
     * RECORDING_PLAY_ONLY.
     */
    public static final int RECORDING_PLAY_ONLY = 0;
    public static final int RECORDING_PLAY_AND_FACECAM = 1;
    public static final int RECORDING_PLAY_AND_VOICE = 2;
    public static final int RECORDING_UNKNOWN = -1;

    /**
     * Argument keys written by startRec and read back in onCreateView.
     */
    public static final String ARG_RECORDING_MODE = "recording_mode";
    public static final String ARG_CAMERA_VIEW_POSITION = "camera_view_position";
    public static final String ARG_NEED_RECORD_STATUS = "need_record_status";
    public static final String ARG_STATUS_VIEW_POSITION = "status_view_position";
    public static final String ARG_IS_NATIVE = "is_native";

    public static void clearRecordingType(Context context){
        RecDialogFragment.clearRecordingType(context);
    }

    /**
     * Saves the activity rotation before opening the recording dialog, as startRec does before
     * starting.
     */
    public static void showPlayingRecView(Activity activity, DialogInterface.OnDismissListener listener){
        ActivityRotationUtil.saveRotationInfo(activity);
        RecDialogFragment.show(activity, listener);
    }

    public static void startRec(final Activity activity, final int recMode, final int cameraViewPosition,
                                final boolean needRecordStatus, final int statusViewPosition, final boolean isNative) {
        ActivityRotationUtil.saveRotationInfo(activity);
        // Fragment lookup and transactions run on the UI thread, so this method can be called from
        // any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment recFragment = activity.getFragmentManager().findFragmentByTag(TAG_FRAGMENT_PLAYING_REC);
                // An existing fragment means a recording is already running, so a repeated call is
                // ignored.
                if (recFragment == null) {
                    //ModelにRecordingTypeを保存する
                    switch (recMode){
                        case RECORDING_PLAY_AND_FACECAM:
                            MovieEditModel.setPlayingRecType(activity, RECORDING_PLAY_AND_FACECAM);
                            break;
                        case RECORDING_PLAY_AND_VOICE:
                            MovieEditModel.setPlayingRecType(activity, RECORDING_PLAY_AND_VOICE);
                            break;
                        default:
                            MovieEditModel.setPlayingRecType(activity, RECORDING_PLAY_ONLY);
                            break;
                    }
                    //Fragment startRec
                    Bundle bundle = new Bundle();
                    bundle.putInt(ARG_RECORDING_MODE, recMode);
                    bundle.putInt(ARG_CAMERA_VIEW_POSITION, cameraViewPosition);
                    bundle.putBoolean(ARG_NEED_RECORD_STATUS, needRecordStatus);
                    bundle.putInt(ARG_STATUS_VIEW_POSITION, statusViewPosition);
                    bundle.putBoolean(ARG_IS_NATIVE, isNative);

                    // Runs before the fragment is added, so the recorder started in onCreateView
                    // begins with a fresh model and no leftover files.
                    PlayingRecFragment.initMovieEditModel(activity);
                    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                    Fragment newRecFragment = new PlayingRecFragment();
                    newRecFragment.setArguments(bundle);
                    // The fragment is added without a container and found later only by its tag.
                    ft.add(newRecFragment, TAG_FRAGMENT_PLAYING_REC);
                    ft.commit();
                }
            }
        });
    }

    /**
     * 過去のモデルデータと録画ファイルを削除する
     */
    private static void initMovieEditModel(Context context){
        //新規モデルを保存する
        MovieEditModel editModel = new MovieEditModel();
        editModel.save(context);
        MovieEditModel.deleteRecFiles(context);
    }


    /**
     * Maps the old boolean to a mode: true gives RECORDING_PLAY_AND_FACECAM, false gives
     * RECORDING_PLAY_ONLY, and the recorder is never native.
     */
    @Deprecated
    public static void startRec(final Activity activity,final boolean recording, final int cameraViewPosition,
                                final boolean needRecordStatus, final int statusViewPosition) {
        int recMode = recording ? RECORDING_PLAY_AND_FACECAM : RECORDING_PLAY_ONLY;
        startRec(activity, recMode, cameraViewPosition, needRecordStatus, statusViewPosition, false);
    }

    /**
     * Posts to the UI thread; it does nothing when no PlayingRecFragment is attached under the
     * tag, for example after a previous stop removed it.
     */
    public static void stopRec(final Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = activity.getFragmentManager().findFragmentByTag(TAG_FRAGMENT_PLAYING_REC);
                if(fragment instanceof PlayingRecFragment) {
                    ((PlayingRecFragment) fragment).stopRec(activity,true);
                }
            }
        });
    }

    /**
     * Created in onCreateView; it stays null when no view was created, and stopRec checks for
     * that.
     */
    private PlayerRecorderBase mPlayingRecorder = null;


    /**
     * 録画を停止し、Fragmentを削除する
     *
     */
    public void stopRec(Activity activity,boolean isEnableRecord){
        // isEnableRecord is handed to the recorder: the static stopRec and onPause pass true, and
        // both dialog buttons pass false.
        if(mPlayingRecorder != null){
            mPlayingRecorder.stopRec(activity,isEnableRecord);
        }
        //Fragmentの削除
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.remove(this);
        // Allows the removal even after the activity saved its state, which can happen when
        // stopping from onPause.
        ft.commitAllowingStateLoss();
    }

    private PlayerRecorderBase.PlayerRecorderListener mPlayerRecorderListener = new PlayerRecorderBase.PlayerRecorderListener() {
        @Override
        public void initEnd() {
            //初期化終了コールバックは何もしない
        }

        @Override
        public void invalidRecordingNotify() {
            // The recorder reports a failed start here, and the user is shown a dialog whose
            // buttons end the recording.
            invalidRecordingNotifyDialog();
        }
    };

    /**
     * Action type passed to the alert dialog for a recording that cannot start.
     */
    public final static int ALERT_DIALOG_TYPE_CANT_SAVED_INVALID_FILE = 23;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arg = getArguments();
        // A missing mode key reads as 0, which is RECORDING_PLAY_ONLY.
        int recordingMode = getRecordingMode(arg);

        int cameraViewPosition = arg.getInt(ARG_CAMERA_VIEW_POSITION);
        boolean needRecordStatus = arg.getBoolean(ARG_NEED_RECORD_STATUS);
        int statusViewPosition = arg.getInt(ARG_STATUS_VIEW_POSITION);
        boolean isNative = arg.getBoolean(ARG_IS_NATIVE);

        Activity activity = getActivity();

        if (isNative){
            mPlayingRecorder = new PlayingRecorderNative(activity);
        } else {
            mPlayingRecorder = new PlayingRecorderNormal(activity);
        }

        // Recording starts as soon as the view is created; failures come back through
        // mPlayerRecorderListener.
        mPlayingRecorder.startRec(activity, recordingMode, cameraViewPosition, needRecordStatus, statusViewPosition, mPlayerRecorderListener);

        //透過の空ビューを返す
        View mOpenrecRecordingBeatBackground = new View(getActivity());
        mOpenrecRecordingBeatBackground.setBackgroundResource(android.R.color.transparent);
        return mOpenrecRecordingBeatBackground;
    }

    /**
     * Keeps only the three known modes and maps every other value to RECORDING_PLAY_ONLY.
     */
    private int getRecordingMode(Bundle bundle){
        int argRecMode = bundle.getInt(ARG_RECORDING_MODE);
        int recordingMode;
        switch (argRecMode) {
            case RECORDING_PLAY_AND_FACECAM:
                recordingMode = RECORDING_PLAY_AND_FACECAM;
                break;
            case RECORDING_PLAY_AND_VOICE:
                recordingMode = RECORDING_PLAY_AND_VOICE;
                break;
            default:
                recordingMode = RECORDING_PLAY_ONLY;
                break;
        }
        return recordingMode;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Calls the static one-argument stopRec, which posts a task that finds this fragment by
        // tag and stops with isEnableRecord true.
        stopRec(getActivity());
    }

    private void invalidRecordingNotifyDialog(){
        // Replaces any dialog already shown under "alert_dialog" and adds the transaction to the
        // back stack.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        AlertDialogFragment newFragment = AlertDialogFragment.newInstance(
                getString(R.string.edit_video_rec_invalid_start),
                ALERT_DIALOG_TYPE_CANT_SAVED_INVALID_FILE,
                R.layout.fragment_alert_dialog_singlebutton,
                true,
                true);
        // Both buttons stop without keeping the recording; the activity null check covers a press
        // after the fragment was detached.
        newFragment.setListener(new AlertDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveClick(int actionType) {
                Activity activity = getActivity();
                if (activity != null) {
                    stopRec(activity,false);
                }
            }
            @Override
            public void onNegativeClick(int actionType) {
                Activity activity = getActivity();
                if (activity != null) {
                    stopRec(activity,false);
                }
            }
        });
        newFragment.show(ft, "alert_dialog");
    }

}
