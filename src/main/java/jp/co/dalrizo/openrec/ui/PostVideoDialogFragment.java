/*
 * Shows a non-cancelable share dialog for a recorded video, with actions to send the video URL to
 * a messaging app, copy it to the clipboard, open a viewer app (or its store page), return to the
 * caller, or go to the home screen. newInstance packs the values into the fragment arguments.
 * onCreateView builds the view and wires the click handlers. onActivityCreated then unpacks the
 * arguments into the fields those handlers read at click time. applyPalette lets optional color
 * and drawable resources, looked up by name at runtime, replace the layout's defaults.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.PackageUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

public class PostVideoDialogFragment extends DialogFragment {
    /**
     * Keys for the fragment arguments written by newInstance and read back in onActivityCreated.
     */
    private static final String EXTRA_VIDEO_URL = "extra_video_url";
    private static final String EXTRA_DEV_KEY = "extra_dev_key";
    private static final String EXTRA_NICKNAME = "extra_nickname";
    private static final String EXTRA_MOVIE_ID = "extra_movie_id";
    private static final String EXTRA_OPENREC_STATUS = "extra_openrec_status";
    private static final String EXTRA_PRIVATE_MODE = "extra_private_mode";

    /**
     * SharedPreferences file and key from which onActivityCreated reads the terminal id passed to
     * the viewer app and used in store referrers.
     */
    private static final String PREFERENCES = "jp.co.dalrizo.openrec_android.userinfo";
    private static final String PROPERTY_UUID = "uuid";

    private String mVideoUrl;
    private String mDevKey;
    private String mNickname;
    /**
     * When true, onActivityCreated hides the open-app button. When false, it shows the button.
     */
    private boolean mOpenrecStatus;
    private boolean mPrivateMode;
    private String movieId;
    /**
     * Assigned in onCreateView and toggled in onActivityCreated, so onCreateView must run first.
     */
    private ImageButton mOpenAppBtn;
    private String mUuid;

    private static final String OPENRECTV_APP_ID = "jp.co.cyber_z.openrecviewapp";

    /**
     * The framework re-creates the fragment through this constructor and restores its arguments,
     * so all inputs travel through newInstance rather than constructor parameters.
     */
    public PostVideoDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Stores every value in the arguments Bundle. The two booleans become mOpenrecStatus and
     * mPrivateMode.
     */
    public static PostVideoDialogFragment newInstance(String videoUrl, String devKey, String nickname, String movieId, boolean openConnectStatus, boolean privateMode) {
        PostVideoDialogFragment fragment = new PostVideoDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_VIDEO_URL, videoUrl);
        args.putString(EXTRA_DEV_KEY, devKey);
        args.putString(EXTRA_NICKNAME, nickname);
        args.putString(EXTRA_MOVIE_ID, movieId);
        args.putBoolean(EXTRA_OPENREC_STATUS, openConnectStatus);
        args.putBoolean(EXTRA_PRIVATE_MODE, privateMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_video_dialog, container, false);
        LinearLayout lineIcon = (LinearLayout) view.findViewById(R.id.post_video_send_line);
        lineIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mVideoUrl is read only when the click happens, after onActivityCreated has
                // filled it from the arguments.
                sendToLine(mVideoUrl);
            }
        });

        LinearLayout copyIcon = (LinearLayout) view.findViewById(R.id.post_video_copy_url);
        copyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Puts the URL on the system clipboard as plain text labelled "videoUrl".
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("videoUrl", mVideoUrl);
                clipboard.setPrimaryClip(clip);
            }
        });

        mOpenAppBtn = (ImageButton) view.findViewById(R.id.btn_open_app);
        mOpenAppBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // can start openrec.tv?
                if (PackageUtils.isInstalled(getActivity(),
                        getString(R.string.openrecviewapp_package))) {
                    Activity activity = getActivity();
                    // The share-button state is saved only when the hosting activity is a
                    // PostVideoActivity. Other hosts skip it and still launch the app.
                    if (activity instanceof PostVideoActivity) {
                        ((PostVideoActivity) activity).saveShareButtonState(11,
                                true);
                    }

                    // yes, start openrec.tv with ExternalStartActivity
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Targets a specific activity class inside the viewer app's package, so no
                    // chooser appears. The extras carry the terminal id and movie id read in
                    // onActivityCreated.
                    intent.setClassName(getString(R.string.openrecviewapp_package),
                            "jp.co.cyber_z.openrecviewapp.ui.ExternalStartActivity");
                    intent.putExtra("sdk_cooperation", true);
                    intent.putExtra("terminal_id", mUuid);
                    intent.putExtra("movie_id", movieId);
                    startActivity(intent);
                } else {
                    // no, start openrec.tv with Google Play
                    openAppTv(getActivity().getApplicationContext());
                }
            }
        });

        Button backButton = (Button) view.findViewById(R.id.post_video_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls RequestUtils.uiHidden, then finishes the host activity with the close
                // transition.
                RequestUtils.uiHidden();
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
            }
        });

        Button playButton = (Button) view.findViewById(R.id.post_video_play_video);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes the host activity and asks HomeActivity to show its home view, passing
                // the private-mode flag taken from the arguments.
                getActivity().finish();
                HomeActivity.showHomeViewInternal(getActivity(), mPrivateMode);
            }
        });
        applyPalette(view);
        return view;
    }

    /**
     * Each block runs only if its named resource exists, so any subset of overrides can be
     * supplied and the rest keep the layout defaults. For the two buttons, the text is cleared so
     * that only the replacement drawable is visible.
     */
    private void applyPalette(View view) {
        // Background
        if (FileUtils.isResourceExists(getActivity(), "myOpenrecBackgroundColor", "color")) {
            LinearLayout post_video_dialog_root = (LinearLayout) view.findViewById(R.id.post_video_dialog_root);
            // The dialog background drawable is recolored with the override color and then set on
            // the root layout.
            GradientDrawable background = (GradientDrawable)getResources().getDrawable(R.drawable.post_video_dialog_background);
            background.setColor(getResources().getColor(FileUtils.getResourceId(getActivity(), "myOpenrecBackgroundColor", "color")));
            post_video_dialog_root.setBackgroundDrawable(background);
        }

        // 各箇所のTextColor
        if (FileUtils.isResourceExists(getActivity(), "myOpenrecTextColor", "color")) {
            int textColorResId = FileUtils.getResourceId(getActivity(), "myOpenrecTextColor", "color");
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setTextColor(getResources().getColor(textColorResId));
            TextView textView2 = (TextView) view.findViewById(R.id.textView2);
            textView2.setTextColor(getResources().getColor(textColorResId));
            TextView textView3 = (TextView) view.findViewById(R.id.textView3);
            textView3.setTextColor(getResources().getColor(textColorResId));
            TextView textView4 = (TextView) view.findViewById(R.id.textView4);
            textView4.setTextColor(getResources().getColor(textColorResId));
            TextView textView5 = (TextView) view.findViewById(R.id.textView5);
            textView5.setTextColor(getResources().getColor(textColorResId));
        }

        if (FileUtils.isResourceExists(getActivity(), "my_openrec_video_upload_line", "drawable")) {
            ImageView imageView2 = (ImageView) view.findViewById(R.id.imageView2);
            imageView2.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_video_upload_line", "drawable")));
        }
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_video_upload_wechat", "drawable")) {
            ImageView imageView3 = (ImageView) view.findViewById(R.id.imageView3);
            imageView3.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_video_upload_wechat", "drawable")));
        }
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_video_upload_url", "drawable")) {
            ImageView imageView4 = (ImageView) view.findViewById(R.id.imageView4);
            imageView4.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_video_upload_url", "drawable")));
        }
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_popup_backgame", "drawable")) {
            Button post_video_back_button = (Button) view.findViewById(R.id.post_video_back_button);
            post_video_back_button.setBackground(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_popup_backgame", "drawable")));
            post_video_back_button.setText("");
        }
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_popup_gohome", "drawable")) {
            Button post_video_play_video = (Button) view.findViewById(R.id.post_video_play_video);
            post_video_play_video.setBackground(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_popup_gohome", "drawable")));
            post_video_play_video.setText("");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Runs inside onCreateDialog, before the content view is attached, which is when a window
        // feature can still be requested.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside touches do not dismiss the dialog. It closes only when a button
        // finishes the activity.
        setCancelable(false);
        return dialog;
    }

    private void sendToLine(String videoUrl) {
        String appId = "jp.naver.line.android";
        // If the app is installed, the URL is sent through its text URI scheme. If not, the Play
        // Store page for its package opens instead.
        if (PackageUtils.isInstalled(this.getActivity(), appId)) {
            try {
                String openUrl = "line://msg/text/"
                    + URLEncoder.encode(videoUrl, "UTF-8");
                Intent openIntent = new Intent();
                openIntent.setAction(Intent.ACTION_VIEW);
                openIntent.setData(Uri.parse(openUrl));
                startActivity(openIntent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            String appUrl = "https://play.google.com/store/apps/details?id=jp.naver.line.android";
            PackageUtils.startPlayStore(this.getActivity(), appUrl);
        }
        // The open transition is applied after either branch has started its activity.
        getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mVideoUrl = getArguments().getString(EXTRA_VIDEO_URL);
        mDevKey = getArguments().getString(EXTRA_DEV_KEY);
        mNickname = getArguments().getString(EXTRA_NICKNAME);
        mOpenrecStatus = getArguments().getBoolean(EXTRA_OPENREC_STATUS);
        mPrivateMode = getArguments().getBoolean(EXTRA_PRIVATE_MODE);
        movieId = getArguments().getString(EXTRA_MOVIE_ID);
        // Retrieve UUID from SharedPreferences
        final SharedPreferences preferences = getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // If the preferences hold no uuid, mUuid keeps its current value, which is null on first
        // creation. A null id is then passed in the intent extra and written as "null" in store
        // referrers.
        mUuid = preferences.getString(PROPERTY_UUID, mUuid);

        if (mOpenrecStatus == true) {
            mOpenAppBtn.setVisibility(View.GONE);
        } else {
            mOpenAppBtn.setVisibility(View.VISIBLE);
        }

        // Set dialog width
        Dialog dialog = getDialog();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Set width to 320dp (converted to pixels)
        params.width = (int)(320 * getResources().getDisplayMetrics().density);
        dialog.getWindow().setAttributes(params);
    }

    public void openAppTv(Context context) {
        // For uuid "abc" and movieId "42", the referrer is "link:abc:42". Neither value is
        // URL-encoded.
        String marketUrl = "market://details?id=" + OPENRECTV_APP_ID
                + "&referrer=" + "link" + ":" + mUuid + ":" + movieId;

        Intent intentMarket = new Intent(Intent.ACTION_VIEW,
                Uri.parse(marketUrl));
        // Lists every activity that can handle the market URI, so the Play Store can be picked out
        // of the matches.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intentMarket, 0);

        Boolean hasMarketApp = false;
        for (ResolveInfo resolveInfo : list) {
            // Only the activity from package "com.android.vending" is used. Pinning its component
            // makes the Play Store handle the intent directly instead of offering a chooser.
            if (resolveInfo.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {
                ComponentName componentName = new ComponentName(
                        resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name);
                // NEW_TASK is required because the context may be an application context rather
                // than an activity.
                intentMarket.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                intentMarket.setComponent(componentName);
                context.startActivity(intentMarket);
                hasMarketApp = true;
                break;
            }
        }
        // The browser fallback uses the web store URL. Its referrer is "uuid:movieId", with no
        // "link:" prefix.
        if (!hasMarketApp) {
            String webUrl = "https://play.google.com/store/apps/details?id=" + OPENRECTV_APP_ID
                    + "&referrer=" + mUuid + ":" + movieId;
            Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
            intentWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentWeb);
        }
    }
}
