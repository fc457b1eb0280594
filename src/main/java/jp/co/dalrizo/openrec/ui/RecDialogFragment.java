/*
 * Shows a dialog where the user picks one of three recording modes and keeps the choice as an int
 * in private shared preferences. show() replaces any earlier dialog tagged "rec_dialog", attaches
 * the dismiss listener and reports the display through RequestUtils. onCreateView inflates and
 * restyles the layout, shrinks it on short screens, makes the three rows behave as a single-choice
 * group and preselects the stored mode. Pressing the play button saves the mode, fires the
 * listener once, reports the mode and dismisses. Other code reads or clears the choice through the
 * static getRecordingType and clearRecordingType.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

public class RecDialogFragment extends DialogFragment {

    /**
     * Name of the preference file that holds only the recording mode.
     */
    private static final String PREFERENCES = "jp.co.dalrizo.openrec_android.rec_dialog";
    private static final String PROPERTY_RECORDING_TYPE = "recording_type";
    /**
     * Set before the dialog is shown and nulled after it fires or on any dismissal, so the play
     * button can invoke it at most once.
     */
    private DialogInterface.OnDismissListener mListener;
    private CompoundButton mScreenRecButton;
    private CompoundButton mPlayingRecButton;
    private CompoundButton mVoiceRecButton;

    /**
     * Returns -1 when nothing is stored, such as on first use or after clearRecordingType;
     * onCreateView treats -1 like mode 0 through its default branch.
     */
    public static int getRecordingType(Context context) {
        return context.getApplicationContext()
                      .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                      .getInt(PROPERTY_RECORDING_TYPE, -1);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getRecordingType already sees -1.
     */
    public static void clearRecordingType(Context context) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                                                 .getSharedPreferences(
                                                         PREFERENCES, Context.MODE_PRIVATE)
                                                 .edit();
        editor.remove(PROPERTY_RECORDING_TYPE);
        editor.apply();
    }

    /**
     * Private because only the play button stores a mode; values are 0, 1 or 2, as listed in the
     * click handler.
     */
    private static void setRecordingType(Context context, int type) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                                                 .getSharedPreferences(
                                                         PREFERENCES, Context.MODE_PRIVATE)
                                                 .edit();
        editor.putInt(PROPERTY_RECORDING_TYPE, type);
        editor.apply();
    }

    /**
     * Removing the old fragment in the same transaction keeps two mode dialogs from stacking.
     * addToBackStack lets Back pop this transaction, and DialogFragment.show(ft, tag) commits it.
     */
    public static RecDialogFragment show(Activity context, DialogInterface.OnDismissListener listener) {
        FragmentTransaction ft = context.getFragmentManager().beginTransaction();
        Fragment prev = context.getFragmentManager().findFragmentByTag("rec_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        RecDialogFragment fragment = new RecDialogFragment();
        // The listener is attached before show so it is in place before the user can press play.
        fragment.setOnDismissListener(listener);
        fragment.show(ft, "rec_dialog");

        // Reported on every call, as soon as the dialog is requested.
        RequestUtils.cameraSettingShown();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rec_dialog, container, false);
        applyPalette(view);

        // Looks up the platform's status bar height resource by name, so the usable height
        // excludes the status bar.
        int statusBarHeight = getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Converts to dp. Example: 800 px tall, 48 px status bar, density 2.0 gives (800 - 48) / 2
        // = 376 dp.
        int heightDp = (int) ((metrics.heightPixels - statusBarHeight) / metrics.density);

        // With 376 dp the scale is 376 / 400 = 0.94. Scaling both axes keeps the aspect ratio, and
        // setScaleX/Y change only drawing, not the measured size.
        if (heightDp < 400) {
            float scale = (float) heightDp / 400;
            view.setScaleX(scale);
            view.setScaleY(scale);
        }

        Button playButton = (Button) view.findViewById(R.id.rec_dialog_yes);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 0: screen only, 1: screen and face camera, 2: screen and voice
                int recType;
                // Face camera is tested before voice, and an all-unchecked group falls back to 0.
                // The row listeners keep one toggle checked, so normally only one branch matches.
                if (mPlayingRecButton.isChecked()) {
                    recType = 1;
                } else if (mVoiceRecButton.isChecked()) {
                    recType = 2;
                } else {
                    recType = 0;
                }
                // Saved before the listener runs, so a listener that calls getRecordingType
                // already gets the new mode.
                setRecordingType(getActivity(), recType);

                if (mListener != null) {
                    // Passes null because no DialogInterface is at hand; listeners must accept a
                    // null argument. Clearing the field stops it from firing a second time.
                    mListener.onDismiss(null);
                    mListener = null;
                }

                // Sends the mode as the text "0", "1" or "2".
                RequestUtils.cameraSettingHidden(String.valueOf(recType));

                dismiss();
            }
        });

        // These fields are assigned after the play listener is built. That works because the
        // listener reads them only when clicked, by which time the view is complete.
        mScreenRecButton = (CompoundButton) view.findViewById(R.id.rec_dialog_screen_rec_toggle);
        mPlayingRecButton = (CompoundButton) view.findViewById(R.id.rec_dialog_playing_rec_toggle);
        mVoiceRecButton = (CompoundButton) view.findViewById(R.id.rec_dialog_voice_rec_toggle);
        ((View) mScreenRecButton.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mScreenRecButton.isChecked()) {
                    mScreenRecButton.setChecked(true);
                    mPlayingRecButton.setChecked(false);
                    mVoiceRecButton.setChecked(false);
                }
            }
        });
        ((View) mPlayingRecButton.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mPlayingRecButton.isChecked()) {
                    mScreenRecButton.setChecked(false);
                    mPlayingRecButton.setChecked(true);
                    mVoiceRecButton.setChecked(false);
                }
            }
        });
        ((View) mVoiceRecButton.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mVoiceRecButton.isChecked()) {
                    mScreenRecButton.setChecked(false);
                    mPlayingRecButton.setChecked(false);
                    mVoiceRecButton.setChecked(true);
                }
            }
        });

        // Restores the last saved mode. -1 or any unknown value selects screen-only.
        switch (getRecordingType(getActivity())) {
            case 1:
                mScreenRecButton.setChecked(false);
                mPlayingRecButton.setChecked(true);
                mVoiceRecButton.setChecked(false);
                break;
            case 2:
                mScreenRecButton.setChecked(false);
                mPlayingRecButton.setChecked(false);
                mVoiceRecButton.setChecked(true);
                break;
            default:
                mScreenRecButton.setChecked(true);
                mPlayingRecButton.setChecked(false);
                mVoiceRecButton.setChecked(false);
                break;
        }

        return view;
    }

    /**
     * Each override is applied only when a resource with that name exists in the app, found at
     * runtime through FileUtils. Otherwise the layout's own colours, images and labels stay.
     */
    private void applyPalette(View view) {
        // Set background color
        if (FileUtils.isResourceExists(getActivity(), "myOpenrecBackgroundColor", "color")) {
            LinearLayout rec_dialog_bg = (LinearLayout) view.findViewById(R.id.rec_dialog_bg);
            // Reuses the layout's rounded background drawable but fills it with the custom colour.
            GradientDrawable background = (GradientDrawable) getResources().getDrawable(R.drawable.post_video_dialog_background);
            background.setColor(getResources().getColor(FileUtils.getResourceId(getActivity(), "myOpenrecBackgroundColor", "color")));
            rec_dialog_bg.setBackgroundDrawable(background);
        }

        // Set text color
        if (FileUtils.isResourceExists(getActivity(), "myOpenrecTextColor", "color")) {
            int textColorResId = FileUtils.getResourceId(getActivity(), "myOpenrecTextColor", "color");
            TextView rec_dialog_message = (TextView) view.findViewById(R.id.rec_dialog_message);
            rec_dialog_message.setTextColor(getResources().getColor(textColorResId));
            TextView rec_only_tx = (TextView) view.findViewById(R.id.rec_only_tx);
            rec_only_tx.setTextColor(getResources().getColor(textColorResId));
            TextView rec_and_facecam_tx = (TextView) view.findViewById(R.id.rec_and_facecam_tx);
            rec_and_facecam_tx.setTextColor(getResources().getColor(textColorResId));
            TextView rec_and_voice_tx = (TextView) view.findViewById(R.id.rec_and_voice_tx);
            rec_and_voice_tx.setTextColor(getResources().getColor(textColorResId));
        }

        // Set image rec_only_img
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_record_setting_screen", "drawable")) {
            ImageView rec_only_img = (ImageView) view.findViewById(R.id.rec_only_img);
            rec_only_img.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_screen", "drawable")));
        }

        // Set image rec_and_facecam_img
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_record_setting_camera", "drawable")) {
            ImageView rec_only_img = (ImageView) view.findViewById(R.id.rec_and_facecam_img);
            rec_only_img.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_camera", "drawable")));
        }

        // Set image rec_and_voice_img
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_record_setting_voice", "drawable")) {
            ImageView rec_only_img = (ImageView) view.findViewById(R.id.rec_and_voice_img);
            rec_only_img.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_voice", "drawable")));
        }

        // Set button go_play
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_record_setting_goplay", "drawable")) {
            Button rec_dialog_yes = (Button) view.findViewById(R.id.rec_dialog_yes);
            rec_dialog_yes.setBackground(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_goplay", "drawable")));
            // The label is cleared because the custom image takes the place of the button text.
            rec_dialog_yes.setText("");
        }

        // Set the three toggle backgrounds
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_record_setting_check_off", "drawable")) {
            StateListDrawable recToggle = new StateListDrawable();
            recToggle.addState(new int[]{android.R.attr.state_checked}, getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_check_on", "drawable")));
            recToggle.addState(new int[]{-android.R.attr.state_focused}, getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_check_off", "drawable")));
            view.findViewById(R.id.rec_dialog_screen_rec_toggle).setBackground(recToggle);

            StateListDrawable faceCamToggle = new StateListDrawable();
            faceCamToggle.addState(new int[]{android.R.attr.state_checked}, getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_check_on", "drawable")));
            faceCamToggle.addState(new int[]{-android.R.attr.state_focused}, getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_check_off", "drawable")));
            view.findViewById(R.id.rec_dialog_playing_rec_toggle).setBackground(faceCamToggle);

            StateListDrawable voiceToggle = new StateListDrawable();
            voiceToggle.addState(new int[]{android.R.attr.state_checked}, getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_check_on", "drawable")));
            voiceToggle.addState(new int[]{-android.R.attr.state_focused}, getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_check_off", "drawable")));
            view.findViewById(R.id.rec_dialog_voice_rec_toggle).setBackground(voiceToggle);
        }
    }

    /**
     * Also reached when the dialog is cancelled by Back or an outside tap. In that case the
     * listener is dropped without being called.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        mListener = null;
    }

    /**
     * requestFeature must run before the dialog's content is set, which is why it sits here and
     * not in onActivityCreated.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // A transparent window background lets only the layout's rounded background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setCancelable(true);
        return dialog;
    }

    /**
     * The width is set here because the dialog window exists by this point. Example: short side
     * 1080 px at density 3.0 gives 1080 - 20*3*2 = 960 px, a 20 dp margin on each side.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int shortSide = (metrics.widthPixels < metrics.heightPixels)
                ? metrics.widthPixels
                : metrics.heightPixels;
        lp.width = shortSide - (int) (20 * metrics.density * 2);
        dialog.getWindow().setAttributes(lp);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mListener = listener;
    }
}
