/*
 * Shows a movie header row (metadata, view, comment and cool counts, a cool toggle and a comment
 * button) above a paged list of that movie's comments. setMovie stores the movie, its numeric id
 * and the image loader. onResume and onLoadMore ask the hosting PlayDefaultVideoActivity for
 * comments after mLastTimeStamp. Results come back through mCommentListener, which merges each
 * page into mCommentList and the adapter on the UI thread. A long press records mTargetComment and
 * offers delete and/or report; the chosen menu index becomes the confirm dialog's request code,
 * and a positive answer sends the request through the activity. A delete response removes the
 * comment and fetches newer ones.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieDetail;
import jp.co.dalrizo.openrec.network.listener.CommentModelTaskListener;
import jp.co.dalrizo.openrec.response.ApiResponse;
import jp.co.dalrizo.openrec.response.Comment;
import jp.co.dalrizo.openrec.response.CommentList;
import jp.co.dalrizo.openrec.util.LogUtils;

/**
 * ムービー情報を表示するフラグメントクラス
 */

public class MovieInfoFragment extends PullToRefreshListFragment
        implements
        AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * ログ出力用TAG
     */
    private static final String TAG = LogUtils.makeLogTag(MovieInfoFragment.class);

    /**
     * コメントの並び順
     */
    public static final String COMMENT_SORT = "ASC";

    /**
     * 最終コメント位置取得用のタイムスタンプ文字列
     */
    private String mLastTimeStamp = null;

    /**
     * ムービーID
     */
    private long mMovieId = 0;

    /**
     * コメント削除用メニューインデックス
     */
    private int mDeleteCommentIndex = -1;

    /**
     * コメント通報用メニューインデックス
     */
    private int mReportCommentIndex = -1;

    /**
     * コメント表示用
     */
    private MovieInfoCommentAdapter mMovieInfoCommentAdapter = null;

    /**
     * 画像読み込み用
     */
    ImageLoader mImageLoader;

    /**
     * ユーザ選択中のコメントのモデル
     */
    private Comment mTargetComment = null;

    /**
     * コメントリストのモデル
     */
    private CommentList mCommentList = null;

    // 表示対象ムービー
    private MovieDetail mMovieDetail;

    // MovieDetail通信リスナー
    private MovieDetail.MovieDetailListener mListener = null;

    /**
     * コメントボタン押下制御
     */
    private boolean mCommentButtonClick = false;

    /**
     * リストダイアログ選択Listener
     */
    private ListDialogFragment.OnSelectItemListener mListDialogListener = new ListDialogFragment.OnSelectItemListener() {

        // index is matched against the menu positions computed in showCommentActionDialog, and
        // that same index is passed on as the confirm dialog's request code so onPositiveClick can
        // tell the actions apart. When both entries exist, delete is 0 and report is 1. Any other
        // index does nothing.
        @Override
        public void onSelectItem(int requestCode, int index) {

            String message = null;
            if (index == mDeleteCommentIndex) {
                // コメント削除の確認ダイアログ表示
                message = getString(R.string.comfirm_delete_comment);
                showConfirmDialog(message, mDeleteCommentIndex);
            } else if (index == mReportCommentIndex) {
                // コメント通報の確認ダイアログ表示
                message = getString(R.string.comfirm_report_comment);
                showConfirmDialog(message, mReportCommentIndex);
            }
        }

        @Override
        public void onDismiss(int requestCode) {
        }

        @Override
        public void onCancel(int requestCode) {
        }
    };

    /**
     * 確認ダイアログのボタン押下Listener
     */
    private AlertDialogFragment.OnButtonClickListener mButtonClickListener = new AlertDialogFragment.OnButtonClickListener() {

        // Acts only when the host is PlayDefaultVideoActivity, and uses mTargetComment as recorded
        // at the long press that opened the menu. The result arrives in mCommentListener.
        @Override
        public void onPositiveClick(int requestCode) {
            Activity activity = getActivity();
            if (activity instanceof PlayDefaultVideoActivity) {
                if (requestCode == mDeleteCommentIndex) {
                    // コメント削除
                    ((PlayDefaultVideoActivity) activity).delComment(mTargetComment.getCommentId(), mCommentListener);
                } else if (requestCode == mReportCommentIndex) {
                    // コメント通報
                    ((PlayDefaultVideoActivity) activity).reportComment(mTargetComment.getCommentId(), mCommentListener);
                }
            }
        }

        @Override
        public void onNegativeClick(int requestCode) {
        }
    };

    /**
     * コメント取得、投稿、削除、通報の結果Listener
     */
    public CommentModelTaskListener mCommentListener = new CommentModelTaskListener() {

        // The first response is adopted whole as mCommentList; later pages are appended to it and
        // its cursor timestamp is advanced. A later empty page only stops the refresh indicators,
        // so the list and mLastTimeStamp stay as they were.
        @Override
        public void onListResponse(CommentList data) {
            if (mCommentList != null) {
                if (data.getComments().size() == 0) {
                    // 取得コメント数が0件の場合は表示しない
                    finishRefresh();
                    refreshList();
                    return;
                }
                mCommentList.getComments().addAll(data.getComments());
                mCommentList.setLastTimeStamp(data.getLastTimeStamp());
            } else {
                // The adapter built below keeps this same list, since ArrayAdapter stores the list
                // it is given. Comments appended above are then already in the adapter when later
                // pages arrive.
                mCommentList = data;
            }
            final Activity activity = getActivity();
            if (activity != null) {
                // Adapter and list view changes are posted to the UI thread, because views may
                // only be changed there. Nothing happens if the fragment is no longer attached to
                // an activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Context context = activity.getBaseContext();
                        if (context != null) {
                            if (mMovieInfoCommentAdapter == null) {
                                mMovieInfoCommentAdapter = new MovieInfoCommentAdapter(context, mCommentList.getComments());
                                mListView.setAdapter(mMovieInfoCommentAdapter);
                            } else {
                                // Adds only comments the adapter does not already hold, using
                                // equals through getPosition. This matters after
                                // refreshCommentList, when mCommentList is a fresh list while the
                                // adapter still has its old one. Without the check, overlapping
                                // comments would be shown twice.
                                for (Comment comment : mCommentList.getComments()) {
                                    if (mMovieInfoCommentAdapter.getPosition(comment) < 0) {
                                        mMovieInfoCommentAdapter.add(comment);
                                    }
                                }

                            }

                            // 最後のコメントのタイムスタンプを保持しておく
                            mLastTimeStamp = mCommentList.getLastTimeStamp();
                            // リスト表示を更新
                            refreshList();
                        }
                    }
                });
            }
        }

        @Override
        public void onAddResponse(Comment data) {
        }

        // Copies mTargetComment into a final local so the posted UI task removes the comment that
        // was deleted, even if a new long press changes mTargetComment first. It then fetches from
        // mLastTimeStamp to pick up newer comments and shows a toast.
        @Override
        public void onDelResponse(ApiResponse data) {
            // コメント一覧から削除
            final Comment deleted = mTargetComment;
            mCommentList.getComments().remove(deleted);
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mMovieInfoCommentAdapter != null) {
                            mMovieInfoCommentAdapter.remove(deleted);
                        }
                    }
                });
            }
            if (activity instanceof PlayDefaultVideoActivity) {
                //コメント情報の取得
                ((PlayDefaultVideoActivity) activity).getCommentList(mMovieId, COMMENT_SORT, mLastTimeStamp, mCommentListener);
            }
            showToast(getString(R.string.deleted_comment));
        }

        @Override
        public void onReportResponse(ApiResponse data) {
        }

        @Override
        public void onError(int type, String message, String url) {
            // On any failure the indicators are finished and the list is redrawn, leaving the
            // loaded comments unchanged.
            refreshList();
        }
    };

    /**
     * ムービー情報フラグメントを生成する
     *
     * @return MovieInfoFragment
     */
    public static MovieInfoFragment newInstance() {
        // The arguments bundle is empty; the movie, loader and listener are supplied later through
        // setMovie.
        Bundle arg = new Bundle();
        MovieInfoFragment fragment = new MovieInfoFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    public MovieInfoFragment() {
        // コンストラクタは空のまま
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The superclass creates mListView and mSwipeRefreshLayout used here.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mListView.setBackgroundColor(Color.WHITE);
        view.setBackgroundColor(Color.WHITE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header row; the adapter's getItem subtracts one, so position 1
                // maps to the first comment.
                if (position > 0) {
                    Activity activity = getActivity();
                    if (activity instanceof PlayDefaultVideoActivity) {

                        Comment data = mMovieInfoCommentAdapter.getItem(position);
                        ((PlayDefaultVideoActivity) activity).selectComment(data);
                    }
                }

            }

        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press so the short-click listener does not also
                // fire; long presses on the header are consumed without opening a menu.
                if (position > 0) {
                    showCommentActionDialog(position);
                }

                return true;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pull-to-refresh is turned off, so more comments come only through onLoadMore and the
        // fetch below.
        mSwipeRefreshLayout.setEnabled(false);
        // リスト更新
        updateCommentList();
    }

    /**
     * コメント情報の更新
     */
    public void updateCommentList() {
        // Re-enables the header comment button, which onMovieInfoCommentClick disables after one
        // press. On the first call mLastTimeStamp is null, so the request starts from the
        // beginning.
        mCommentButtonClick = false;
        Activity activity = getActivity();
        if (activity instanceof PlayDefaultVideoActivity) {
            //コメント情報の取得
            ((PlayDefaultVideoActivity) activity).getCommentList(mMovieId, COMMENT_SORT, mLastTimeStamp, mCommentListener);
        }
    }

    /**
     * コメント情報の再取得
     */
    public void refreshCommentList() {
        // Empties the adapter, then drops mCommentList and the cursor, so the next response
        // replaces the list instead of being appended to it. The fetch starts again from a null
        // timestamp.
        mCommentButtonClick = false;
        // 一度既存のアダプタから情報をクリア
        mMovieInfoCommentAdapter.clear();
        Activity activity = getActivity();
        if (activity instanceof PlayDefaultVideoActivity) {
            mCommentList = null;
            mLastTimeStamp = null;
            //コメント情報の取得
            ((PlayDefaultVideoActivity) activity).getCommentList(mMovieId, COMMENT_SORT, mLastTimeStamp, mCommentListener);
        }
    }

    @Override
    public ListAdapter getAdapter() {
        // Returns the same adapter that onListResponse attaches to mListView, which is null until
        // the first response arrives.
        return mMovieInfoCommentAdapter;
    }

    @Override
    public boolean onLoadMore() {
        Activity activity = getActivity();
        if (activity instanceof PlayDefaultVideoActivity) {
            //コメント情報の取得
            ((PlayDefaultVideoActivity) activity).getCommentList(mMovieId, COMMENT_SORT, mLastTimeStamp, mCommentListener);
        }
        // Requests the page after mLastTimeStamp; the comments are added later by
        // mCommentListener.onListResponse, not by this call.
        return false;
    }


    /**
     * The list's clicks are handled by the anonymous listener set in onCreateView, so this
     * interface method is left empty.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Lets the host redraw the cool count and button from mMovieDetail without rebuilding the
     * list.
     */
    public void updateShowCool() {
        mMovieInfoCommentAdapter.updateShowCool();
    }

    /**
     * 確認ダイアログを表示する
     *
     * @param message     ダイアログに表示するメッセージ
     * @param requestCode リクエストコード
     */
    private void showConfirmDialog(String message, int requestCode) {
        // Looks up any earlier confirm dialog under the same "alert_dialog" tag before showing the
        // new one under that tag. Button presses go to mButtonClickListener with requestCode,
        // which is the menu index.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = this.getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        AlertDialogFragment newFragment = AlertDialogFragment.newInstance(
                message,
                requestCode,
                R.layout.fragment_alert_dialog,
                false,
                false);

        newFragment.setListener(mButtonClickListener);
        newFragment.show(getFragmentManager(), "alert_dialog");
    }

    /**
     * コメントメニューを表示する
     *
     * @param position リストの要素位置
     */
    private void showCommentActionDialog(int position) {
        // Resets both indices so values from a previously pressed comment cannot match this menu.
        mDeleteCommentIndex = -1;
        mReportCommentIndex = -1;
        // Makes sure the activity holds a non-null intent afterwards.
        Intent intent = getActivity().getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        getActivity().setIntent(intent);

        // 選択されたコメントを取得
        mTargetComment = mMovieInfoCommentAdapter.getItem(position);

        ArrayList<String> list = new ArrayList<String>();
        ArrayList<Integer> textColorList = new ArrayList<Integer>();
        // Menu entries are added in order and the indices record where each landed. A deletable
        // comment by someone else gives [delete, report] with delete 0 and report 1; an own
        // deletable comment gives [delete] only; another user's undeletable comment gives [report]
        // with report 0.
        if (mTargetComment.getCanDelFlg() == 1) {
            // 削除可能なときのみ、削除ボタンを表示
            list.add(getString(R.string.delete_comment));
            textColorList.add(getResources().getColor(R.color.black));
            mDeleteCommentIndex = 0;
        }
        
        if (mTargetComment.getIsMine() == 0) {
            // 自分のコメントの場合は、通報ボタンを表示しない
            list.add(getString(R.string.report_comment));
            textColorList.add(getResources().getColor(R.color.black));
            if (list.size() == 1) {
                mReportCommentIndex = 0;
            } else {
                mReportCommentIndex = 1;
            }
        }

        // An own comment that cannot be deleted yields an empty menu, so no dialog is shown.
        if (mDeleteCommentIndex == -1 && mReportCommentIndex == -1) {
            // 表示項目が無い場合は何もせず終了
            return;
        }
        
        // The dialog takes colors as an int array, so the boxed list is copied in order, one color
        // per menu entry.
        int[] textCorlors = new int[textColorList.size()];
        for (int i = 0; i < textCorlors.length; i++) {
            textCorlors[i] = textColorList.get(i);
        }

        // ダイアログ生成
        ListDialogFragment ldf = ListDialogFragment.newInstance(
                R.string.comment,
                list.toArray(new String[0]),
                textCorlors,
                null, 0,
                mListDialogListener);
        ldf.show(getFragmentManager(), "dialog");
    }

    /**
     * listener must be non-null because equals is called on it. getMovieId must be a numeric
     * string or parseLong throws NumberFormatException. Nothing is redrawn here; the header shows
     * the new movie the next time the adapter renders it.
     */
    public void setMovie(MovieDetail movieDetail, ImageLoader imageLoader, MovieDetail.MovieDetailListener listener) {
        if (!listener.equals(mListener)) {
            mListener = listener;
        }
        mMovieId = Long.parseLong(movieDetail.getMovieId());
        mMovieDetail = movieDetail;
        mImageLoader = imageLoader;
    }

    /**
     * Redraws the list and ends both the pull-refresh and load-more indicators, all on the UI
     * thread. Nothing is done before the adapter exists.
     */
    private void refreshList() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMovieInfoCommentAdapter != null) {
                        mMovieInfoCommentAdapter.notifyDataSetChanged();
                        finishRefresh();
                        finishLoadMore();
                    }
                }
            });
        }
    }

    /**
     * Adds one header row in front of the comments: getCount adds one and getItem subtracts one.
     * With 3 comments, getCount is 4 and position 1 maps to comment 0.
     */
    class MovieInfoCommentAdapter extends ArrayAdapter<Comment> {

        /**
         * One holder type serves both row kinds; header rows fill only the header fields and
         * comment rows only the comment fields. The rest stay null, which the refresh methods
         * check for.
         */
        class ViewHolderComment {

            RelativeLayout movieInfoCommentTitle = null;

            TextView movieInfoViewReviewTitle = null;

            TextView movieInfoViewCountLabel = null;

            TextView movieInfoCommentCountLabel = null;

            TextView movieInfoCoolCountLabel = null;

            ImageButton movieInfoFavoriteButton = null;

            ImageButton movieInfoCommentButton = null;

            ImageButton movieInfoCoolButton = null;

            NetworkImageView movieInfoUserImg = null;

            TextView movieInfoUserNameLabel = null;

            TextView movieInfoUploadTimeLabel = null;

            TextView movieInfoCommentLabel = null;

        }

        /**
         * Points at the most recently inflated header's cool button and label, so updateShowCool
         * can update them without going through getView.
         */
        private ImageButton mMovieInfoCoolButton = null;

        private TextView mMovieInfoCoolCountLabel = null;

        /**
         * Last cool count written to a header label, taken from MovieDetail.getCools.
         */
        private long mShowCoolCount = 0;

        private LayoutInflater mInflater = null;

        public MovieInfoCommentAdapter(Context context, List<Comment> comments) {
            // The layout id given to super is not used for inflation, because getView is
            // overridden and inflates its own layouts.
            super(context, R.layout.row_movie_comment_header, comments);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * When getCools is null the label keeps its old value, but the button image is still
         * updated from the stored cool state.
         */
        public void updateShowCool() {
            if (mMovieDetail.getCools() != null) {
                mShowCoolCount = mMovieDetail.getCools();
                setNumberLabel(mMovieInfoCoolCountLabel, mShowCoolCount);
            }
            changeCoolButtonLabel();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let ListView recycle header views and comment views separately.
            // getView relies on this when it binds a recycled convertView as the type of its
            // position.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public Comment getItem(int position) {
            return super.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public int getCount() {
            return super.getCount() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            int type = getItemViewType(position);
            // Inflates only when no recycled view is given, but always binds, so a reused row
            // shows data for its new position.
            if (v == null) {
                switch (type) {
                    case 0:
                        v = createHeaderView(parent);
                        break;
                    default:
                        v = createCommentView(parent);
                        break;
                }
            }

            switch (type) {
                case 0:
                    refreshHeader(v, mMovieDetail);
                    break;
                default:
                    refreshComment(v, getItem(position));
                    break;
            }

            return v;
        }

        private View createHeaderView(ViewGroup parent) {
            View v = mInflater.inflate(R.layout.row_movie_comment_header, parent, false);

            ViewHolderComment holder = new ViewHolderComment();

            holder.movieInfoCommentTitle = (RelativeLayout) v.findViewById(R.id.movie_info_comment_title);
            holder.movieInfoViewReviewTitle = (TextView) v.findViewById(R.id.movie_info_view_review_title);
            holder.movieInfoViewCountLabel = (TextView) v.findViewById(R.id.movie_info_view_count_label);
            holder.movieInfoCommentCountLabel = (TextView) v.findViewById(R.id.movie_info_comment_count_label);
            holder.movieInfoCoolCountLabel = (TextView) v.findViewById(R.id.movie_info_cool_count_label);
            holder.movieInfoFavoriteButton = (ImageButton) v.findViewById(R.id.movie_info_favorite_button);
            holder.movieInfoCommentButton = (ImageButton) v.findViewById(R.id.movie_info_comment_button);
            holder.movieInfoCoolButton = (ImageButton) v.findViewById(R.id.movie_info_cool_button);

            // The favorite button gets a click listener that does nothing.
            holder.movieInfoFavoriteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });

            holder.movieInfoCommentButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onMovieInfoCommentClick(v);
                }
            });

            holder.movieInfoCoolButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onCoolButtonClick();
                }
            });

            v.setTag(holder);

            // Stored so updateShowCool and changeCoolButtonLabel reach this header's controls.
            mMovieInfoCoolCountLabel = holder.movieInfoCoolCountLabel;

            mMovieInfoCoolButton = holder.movieInfoCoolButton;

            return v;
        }

        private View createCommentView(ViewGroup parent) {
            View v = mInflater.inflate(R.layout.row_movie_comment, parent, false);

            ViewHolderComment holder = new ViewHolderComment();

            holder.movieInfoUserImg = (NetworkImageView) v.findViewById(R.id.movie_info_user_img);
            holder.movieInfoUserNameLabel = (TextView) v.findViewById(R.id.movie_info_user_name_label);
            holder.movieInfoUploadTimeLabel = (TextView) v.findViewById(R.id.movie_info_upload_time_label);
            holder.movieInfoCommentLabel = (TextView) v.findViewById(R.id.movie_info_comment_label);

            v.setTag(holder);

            return v;
        }

        private void refreshHeader(View v, MovieDetail movieDetail) {
            if (v == null || movieDetail == null) {
                return;
            }

            ViewHolderComment holder = (ViewHolderComment) v.getTag();
            if (holder != null) {
                if (holder.movieInfoViewReviewTitle != null && movieDetail.getMetaData() != null) {
                    holder.movieInfoViewReviewTitle.setText(movieDetail.getMetaData());
                }

                if (holder.movieInfoViewCountLabel != null && movieDetail.getViews() != null) {
                    long viewsCnt = movieDetail.getViews();
                    setNumberLabel(holder.movieInfoViewCountLabel, viewsCnt);
                }

                if (holder.movieInfoCommentCountLabel != null) {
                    // Subtracting the header row leaves the number of comments loaded into the
                    // adapter, not a total from the server: 20 loaded comments give a count of 21
                    // and show 20.
                    int commentCnt = getCount() - 1;
                    setNumberLabel(holder.movieInfoCommentCountLabel, commentCnt);
                }

                if (holder.movieInfoCoolCountLabel != null && movieDetail.getCools() != null) {
                    mShowCoolCount = movieDetail.getCools();
                    setNumberLabel(holder.movieInfoCoolCountLabel, mShowCoolCount);
                }

                changeCoolButtonLabel();
            }

        }

        /**
         * Fields with null values are skipped, so a recycled row keeps the text or image it showed
         * before for those fields.
         */
        private void refreshComment(View v, Comment comment) {
            if (v == null || comment == null) {
                return;
            }

            ViewHolderComment holder = (ViewHolderComment) v.getTag();

            if (holder != null) {

                if (holder.movieInfoUserImg != null && comment.getIconFile() != null) {
                    holder.movieInfoUserImg.setImageUrl(comment.getIconFile(), mImageLoader);
                    // Stores the icon URL on the image view as its tag.
                    holder.movieInfoUserImg.setTag(comment.getIconFile());
                }

                if (holder.movieInfoUserNameLabel != null && comment.getNickName() != null) {
                    holder.movieInfoUserNameLabel.setText(comment.getNickName());
                }

                if (holder.movieInfoUploadTimeLabel != null && comment.getTimeAgo() != null) {
                    holder.movieInfoUploadTimeLabel.setText(comment.getTimeAgo());
                }

                if (holder.movieInfoCommentLabel != null && comment.getComment() != null) {
                    holder.movieInfoCommentLabel.setText(comment.getComment());
                }

            }
        }

        private void onMovieInfoCommentClick(View v) {
            // The flag lets only the first press open the comment screen. Later presses are
            // ignored until updateCommentList or refreshCommentList clears it.
            if (!mCommentButtonClick) {
                mCommentButtonClick = true;
                Activity activity = getActivity();
                if (activity instanceof PlayDefaultVideoActivity) {
                    ((PlayDefaultVideoActivity) activity).showCommentFragment(mMovieId);
                }
            }
        }

        void onCoolButtonClick() {

            if (mMovieDetail != null) {

                // Toggles based on the cool state stored for this movie id. The outcome goes to
                // mListener; the button image here is changed only by a later
                // changeCoolButtonLabel call.
                if (MovieDetail.existsCool(getContext(), mMovieDetail.getMovieId())) {
                    // クール情報削除
                    MovieDetail.deleteCool(getContext(), mMovieDetail, mListener);
                } else {
                    // クール情報保存
                    MovieDetail.saveCool(getContext(), mMovieDetail, mListener);
                }
            }
        }

        private void changeCoolButtonLabel() {
            if (mMovieInfoCoolButton != null) {

                // Reads the stored cool state again on each call, so the image follows the last
                // save or delete.
                if (MovieDetail.existsCool(getContext(), mMovieDetail.getMovieId())) {
                    mMovieInfoCoolButton.setImageResource(R.drawable.bu_like_on_01);
                } else {
                    mMovieInfoCoolButton.setImageResource(R.drawable.bu_like_off_01);
                }
            }
        }

        private void setNumberLabel(TextView textView, long number) {
            if (textView != null) {
                // Formats with the default locale's grouping, so 12345 becomes "12,345" under an
                // English locale.
                textView.setText(NumberFormat.getNumberInstance().format(number));
            }
        }
    }

    /**
     * Posts the toast to the UI thread, so it can be called from the comment callbacks. It is
     * skipped once the fragment has no activity.
     */
    private void showToast(final String message) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

                }
            });
        }

    }
}
