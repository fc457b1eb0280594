/*
 * Replaces the platform action bar with a custom layout holding a title text and a back button,
 * and lets subclasses change both. The setup runs in onCreate, so subclasses must call
 * super.onCreate before they use setActionBarTitle, setBackButtonVisibility or
 * setOnClickBackButtonListener. Until then the view fields are null.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;

/**
 *
 * WebView内でログイン画面を表示させるAvtivityの作成
 */
public abstract class BaseAuthWebViewActivity extends FragmentActivity {

    private TextView mTitleText;
    private ImageView mBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarSetting();
    }

    /**
     * WebView上にアプリでオリジナルのActionBarを表示させるための設定
     */
    protected void setActionBarSetting() {
        ActionBar actionBar = getActionBar();

        if (actionBar == null) {
            // Fails at once if the theme gives the activity no action bar.
            throw new IllegalStateException();
        }

        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // タイトル非表示
        actionBar.setDisplayShowTitleEnabled(false);
        // イメージ非表示
        actionBar.setDisplayShowHomeEnabled(false);
        // デフォルトのActionBarのレイアウトを変更し、
        // カスタムのレイアウトを表示する
        actionBar.setCustomView(R.layout.action_bar_view);
        // Shows the custom view, since the title and home icon were turned off above.
        actionBar.setDisplayShowCustomEnabled(true);

        // Both views are looked up once in the custom layout and reused by the setters below.
        mTitleText = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title_text);

        mBackButton = (ImageView) actionBar.getCustomView().findViewById(R.id.action_bar_back_button);
    }

    /**
     * ActionBarのテキストをセットするメソッド
     *
     * @param title ActionBarのタイトル文字列
     */
    protected void setActionBarTitle(String title) {
        mTitleText.setText(title);
    }

    /**
     * back buttonの表示/非表示
     *
     * @param visibility ビューの表示
     */
    protected void setBackButtonVisibility(int visibility) {
        mBackButton.setVisibility(visibility);
    }

    /**
     * back buttonを押したときの動作を上書きするメソッド
     *
     * @param listener リスナー
     */
    protected void setOnClickBackButtonListener(View.OnClickListener listener) {
        mBackButton.setOnClickListener(listener);
    }

}
