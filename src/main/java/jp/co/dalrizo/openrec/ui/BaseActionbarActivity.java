/*
 * Base activity that swaps the platform action bar's title and home elements for a custom layout
 * during onCreate. It keeps the layout's title text and back button so subclasses can set the
 * title, the button's visibility and its click listener. The setters use fields that only
 * setActionBarSetting fills, so a subclass must call them after super.onCreate. A back press
 * simply finishes the activity.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;

/**
 * 共通アクションバーを設置するActivity
 */
public abstract class BaseActionbarActivity extends FragmentActivity {

    /**
     * アクションバー部分のテキスト
     */
    private TextView mTitleText;
    /**
     * アクションバー部分の戻るボタン
     */
    private ImageView mBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarSetting();
    }

    /**
     * アクションバーを設定する
     */
    protected void setActionBarSetting() {
        final ActionBar actionBar = getActionBar();

        if (actionBar == null) {
            // Stops at once when the theme supplies no action bar, since neither the custom view
            // nor the two fields could be set up.
            throw new IllegalStateException();
        }

        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.action_bar_view);
        actionBar.setDisplayShowCustomEnabled(true);
        // Both views are looked up inside the custom view just installed, so action_bar_view must
        // contain these IDs or the setters below fail on a null field.
        mTitleText = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title_text);
        mBackButton = (ImageView) actionBar.getCustomView().findViewById(R.id.action_bar_back_button);
    }

    /**
     * アクションバーのテキスト文字をセットする
     *
     * @param title
     */
    protected void setActionBarTitle(String title) {
        mTitleText.setText(title);
    }

    /**
     * 戻るボタンのVisibiltyを設定する
     *
     * @param visibility
     */
    protected void setBackButtonVisibility(int visibility) {
        mBackButton.setVisibility(visibility);
    }

    /**
     * 戻るボタンのクリックListenerを設定する
     *
     * @param clickListener
     */
    protected void setOnClickBackButtonListener(View.OnClickListener clickListener) {
        mBackButton.setOnClickListener(clickListener);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super, so back presses always close the activity.
        finish();
    }

}
