/*
 * Provides an abstract list fragment with pull-to-refresh and incremental loading. Subclasses
 * supply the adapter and an onLoadMore callback. A rotating loading footer is attached when the
 * view is created. onLoadMore is called whenever a scroll-state change finds the list within a few
 * items of its end. finishLoadMore removes the footer, and a later onLoadMore returning true
 * brings back a freshly inflated one.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.LogUtils;

/**
 * プルリフレッシュ、レイジーロードを持つフラグメント
 */
public abstract class PullToRefreshListFragment extends Fragment implements AbsListView.OnScrollListener {

    private static final String TAG = LogUtils.makeLogTag(PullToRefreshListFragment.class);

    /**
     * Number of extra items of slack allowed before the end of the list triggers onLoadMore.
     */
    private static final int VISIBLE_THRESHOLD = 3;

    protected ListView mListView;
    private View mFooter;
    protected SwipeRefreshLayout.OnRefreshListener mOnRefreshListener;
    public SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, null);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.home_swipe_layout);
        // Uses whatever listener was stored by setOnRefreshListener before the view existed.
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        mListView = (ListView) view.findViewById(R.id.list);
        // The footer is added before setAdapter, which older ListView versions require for headers
        // and footers.
        mListView.addFooterView(getFooter(), null, false);
        mListView.setEmptyView(new View(getActivity()));
        mListView.setAdapter(getAdapter());
        mListView.setOnScrollListener(this);
        return view;
    }

    @Override
    public void onScroll(AbsListView absListView, int first, int visible, int total) {
        // DO NOTHING
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        int firstIndex = absListView.getFirstVisiblePosition();
        int lastIndex = absListView.getLastVisiblePosition();
        // Example: positions 15 to 22 are visible (listCount 8) and there are 26 rows, or 25 once
        // the footer is removed. Since 25 - 8 = 17 is at most 15 + 3 = 18, onLoadMore fires. With
        // first position 10, 17 exceeds 13 and nothing happens.
        int listCount = lastIndex - firstIndex + 1;
        int totalCount = absListView.getCount();
        // A non-null mFooter means the footer is attached and counted in getCount. finishLoadMore
        // nulls the field when it removes the footer.
        if (mFooter != null) {
            totalCount -= 1; // remove footer count
        }
        if (totalCount == 0) {
            return;
        }

        if (totalCount - listCount <= firstIndex + VISIBLE_THRESHOLD) {
            // 一番下の表示になった時に呼ばれる
            boolean needAddFooter = this.onLoadMore();
            // The footer is re-added only if onLoadMore asks for it and none is attached. Because
            // mFooter was nulled, getFooter inflates a new footer.
            if (needAddFooter && mListView.getFooterViewsCount() == 0) {
                mListView.addFooterView(getFooter(), null, false);
            }
        }
    }

    /**
     * PullToRefresh時にコールされるコールバックを設定
     * @param listener 設定するリスナ
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        // Stores the listener for onCreateView and, if the view already exists, applies it
        // immediately, so this may be called before or after the view is created.
        mOnRefreshListener = listener;
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    public void finishRefresh() {
        // Valid only after onCreateView has assigned mSwipeRefreshLayout.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void finishLoadMore() {
        // footerが表示中は消す。
        if (mFooter != null) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            final View footer = mFooter;
            // The field is cleared at once so that getFooter inflates a new footer and
            // onScrollStateChanged stops subtracting it. The captured reference is removed later
            // on the UI thread.
            mFooter = null;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListView.removeFooterView(footer);
                }
            });
        }
    }

    /**
     * @return フッターの返却（ロード中表示を行う）
     */
    protected View getFooter() {
        // Lazily inflates the footer and starts its rotation once. Later calls return the same
        // view until finishLoadMore clears it.
        if (mFooter == null) {
            mFooter = LayoutInflater.from(getActivity())
                    .inflate(R.layout.loading_footer, mListView, false);
            ImageView loading = (ImageView) mFooter.findViewById(R.id.loading_footer_loading_animation);
            Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_indefinitely);
            loading.startAnimation(rotate);
        }
        return mFooter;
    }

    /**
     * @return 表示するアダプタを取得
     */
    public abstract ListAdapter getAdapter();

    /**
     * LoadMore時の処理を実行
     * @return LoadMoreの処理が必要か
     */
    public abstract boolean onLoadMore();
}
