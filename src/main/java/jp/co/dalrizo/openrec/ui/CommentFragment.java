/*
 * Shows a movie's comments in a full-screen dialog and lets the user page through, post, delete
 * and report them through a CommentModel. Every server reply comes back through the single
 * mCommentListener, which updates the shared mCommentList and redraws the list on the UI thread.
 * New posts are inserted at index 0 of mCommentList and later pages are appended, while the
 * adapter reverses positions through getValidPos, so index 0 is shown as the bottom row. A long
 * press opens an action menu, then a confirm dialog, whose positive button sends the delete or
 * report request for mTargetComment. setSelectItem debounces taps, and the host activity learns on
 * dismiss whether a delete succeeded.
 */
package jp.co.dalrizo.openrec.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.CommentModel;
import jp.co.dalrizo.openrec.network.listener.CommentModelTaskListener;
import jp.co.dalrizo.openrec.response.ApiResponse;
import jp.co.dalrizo.openrec.response.Comment;
import jp.co.dalrizo.openrec.response.CommentList;
import jp.co.dalrizo.openrec.ui.widget.DispatchEditText;
import jp.co.dalrizo.openrec.ui.widget.ToolbarView;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;

/**
 * CommentFragmentクラス.
 *
 */
public class CommentFragment extends DialogFragment {
    public static final String EXTRA_SORT = "extra_sort";
    public static final String EXTRA_LAST_TIME_STAMP = "extra_last_time_stamp";
    public static final String EXTRA_MOVIE_ID = "extra_movie_id";

    /**
     * Sort order passed with the re-fetch that onDelResponse asks the host activity for.
     */
    private static final String SORT = "DSC";
    private static final String TAG = LogUtils.makeLogTag(CommentFragment.class);

    protected ListView mListView;
    protected CommentAdapter mCommentAdapter;
    private Handler mHandler = null;
    /**
     * Debounce flag for setSelectItem; true while a tap is being handled and for 500 ms after, and
     * reset in onResume.
     */
    private Boolean mItemSelected = false;
    /**
     * Set once a delete succeeds; onDismiss passes it to the host activity.
     */
    private boolean mDeleted = false;

    private CommentList mCommentList;
    private DispatchEditText mEditComment;
    private TextView mRestCharCount;
    private TextView mSendButton;
    private CommentModel mCommentModel;
    /**
     * Comment picked by the last long press; the confirm dialog's positive button and
     * onDelResponse both act on it.
     */
    private Comment mTargetComment = null;
    private long mMovieId;
    private String mSort;
    /**
     * Paging cursor sent with each list fetch; null for the first fetch, then the last time stamp
     * from each non-empty onListResponse.
     */
    private String mLastTimeStamp;
    /**
     * Position of the delete entry in the current action menu, or -1 when the menu has none.
     */
    private int mDeleteCommentIndex;
    /**
     * Position of the report entry in the current action menu, 0 or 1, or -1 when the menu has
     * none.
     */
    private int mReportCommentIndex;

    private ImageLoader mImageLoader;
    public SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The first fetch starts from a null time stamp, so it asks for the first page.
     */
    public static CommentFragment newInstance(long movieId) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_MOVIE_ID, movieId);
        args.putString(EXTRA_SORT, "ASC");
        args.putString(EXTRA_LAST_TIME_STAMP, null);
        CommentFragment commentFragment = new CommentFragment();
        commentFragment.setArguments(args);
        return commentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adapter and model are built here, before onCreateDialog wires them to views and starts
        // the first fetch.
        mCommentAdapter = new CommentAdapter();
        mCommentModel = new CommentModel(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setSelectItem and onResume post to this handler, so both rely on onCreateDialog having
        // run first.
        mHandler = new Handler();

        Activity activity = getActivity();
        if (activity instanceof PlayDefaultVideoActivity) {
            mImageLoader = ((PlayDefaultVideoActivity)activity).getImageLoader();
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.fragment_comment, null);

        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.pull_to_refresh_list_swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);

        mListView = (ListView)view.findViewById(android.R.id.list);
        // Replaces any layout empty view with a bare view that is never added to the layout.
        mListView.setEmptyView(new View(getActivity()));
        mListView.setAdapter(mCommentAdapter);
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignore taps that come within 500 ms of another handled tap.
                if (!setSelectItem()) {
                    return;
                }

                Activity activity = getActivity();
                if (activity instanceof PlayDefaultVideoActivity) {
                    // getItem maps the adapter position to the reversed data index, so the
                    // activity gets the comment drawn in that row.
                    Comment data = mCommentAdapter.getItem(position);
                    ((PlayDefaultVideoActivity)activity).selectComment(data);
                }
            }
        });

        mListView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!setSelectItem()) {
                    return true;
                }

                // showCommentActionDialog indexes mCommentList directly, so the adapter position
                // is turned into a data index first; with 5 comments, row 0 maps to index 4.
                showCommentActionDialog(getValidPos(position));
                return true;
            }
        });

        mEditComment = (DispatchEditText)view.findViewById(R.id.edit_comment);
        mEditComment.setListener(new DispatchEditText.DispatchEditTextListener() {
            @Override
            public void onCreateActionMode() {
                // Fullscreen is cleared while the text selection action mode is shown and restored
                // when that mode ends.
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            @Override
            public void onDestroyActionMode() {
                getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });

        mRestCharCount = (TextView)view.findViewById(R.id.rest_char_count);
        mSendButton = (TextView)view.findViewById(R.id.send_comment);
        // Read once; the watcher below captures it as its limit.
        final int maxCommentLength = getResources().getInteger(R.integer.max_comment_length);
        mRestCharCount.setText(String.valueOf(maxCommentLength));
        mEditComment.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // 改行コードを削除
                for (int i = s.length(); i > 0; i--) {
                    if ((s.subSequence(i - 1, i)).toString().equals("\n")) {
                        s.replace(i - 1, i, "");
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mRestCharCount != null) {
                    // For a limit of 100 and 30 typed characters, rest is 70 and Send is enabled.
                    // Past the limit, rest is negative, so the count and button keep their last
                    // state.
                    int rest = maxCommentLength - s.length();
                    if (rest >= 0) {
                        mRestCharCount.setText(String.valueOf(rest));
                        mSendButton.setEnabled(true);
                        // An empty box keeps Send disabled even though rest is within range.
                        if (s.length() == 0) {
                            mSendButton.setEnabled(false);
                        }
                    }
                }
            }
        });

        mEditComment.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard when the box loses focus; any failure while doing so is
                // ignored.
                if (!hasFocus) {
                    try {
                        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception e) {
                    }
                }
            }
        });

        mSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!setSelectItem()) {
                    return;
                }

                // The posted comment comes back through mCommentListener.onAddResponse, which
                // clears the box.
                mCommentModel.addComment(mMovieId, mEditComment.getText().toString(), mCommentListener);
            }
        });

        mMovieId = getArguments().getLong(EXTRA_MOVIE_ID);
        mSort = getArguments().getString(EXTRA_SORT);
        // The fetch below always uses "DSC", whatever sort the arguments carry.
        mSort = "DSC";
        mLastTimeStamp = getArguments().getString(EXTRA_LAST_TIME_STAMP);
        // First page load; its reply goes to onListResponse, which stores the list because
        // mCommentList is still null.
        mCommentModel.fetchCommentList(mMovieId, mSort, mLastTimeStamp, mCommentListener);

        ToolbarView toolbar = (ToolbarView)view.findViewById(R.id.comment_tool_bar);
        toolbar.setTitle(getString(R.string.comment));
        toolbar.setLeftButtonResource(R.drawable.bu_header_cancel_01, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mEditComment.requestFocus();

        // listview reverse
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        mListView.setStackFromBottom(true);

        applyPalette(view);

        // Full-screen, untitled dialog with a transparent window background, so only the inflated
        // layout is drawn.
        Dialog dialog = new Dialog(getActivity(), R.style.CommentFragmentTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reports whether a delete succeeded while the dialog was open.
        Activity activity = getActivity();
        if (activity instanceof PlayDefaultVideoActivity) {
            ((PlayDefaultVideoActivity)activity).onCommentFragmentDismissed(mDeleted);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any debounce left over from before the fragment paused.
        mItemSelected = false;
        mCommentAdapter.notifyDataSetChanged();

        // The keyboard is opened only after the slide-in animation time has passed, and skipped if
        // the fragment has been detached by then.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditComment, 1);
            }
        }, getResources().getInteger(R.integer.comment_animation_duration));
    }

    /**
     * Pull-to-refresh fetches the next page from mLastTimeStamp; the reply is appended in
     * onListResponse.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mCommentModel.fetchCommentList(mMovieId, mSort, mLastTimeStamp, mCommentListener);
        }
    };

    /**
     * Replaces the refresh handler; if the layout already exists it is rebound at once, otherwise
     * onCreateDialog binds the new listener when it builds the layout.
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mOnRefreshListener = listener;

        if (null != mSwipeRefreshLayout) {
            mSwipeRefreshLayout.setOnRefreshListener(listener);
        }
    }

    /**
     * Stops the pull-to-refresh spinner on the UI thread; does nothing once the fragment has no
     * activity.
     */
    public void finishRefresh() {
        final Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Single receiver for every CommentModel request made here, and for the re-fetch requested
     * after a delete.
     */
    private CommentModelTaskListener mCommentListener = new CommentModelTaskListener() {

        @Override
        public void onListResponse(CommentList data) {
            // On the first reply mCommentList is null and the reply becomes the list. Later
            // replies are pages that get appended.
            if (mCommentList != null) {
                LogUtils.LOGD(TAG, "onListResponse data:" + data.getComments().size());

                // "NO more comments"
                if (0 == data.getComments().size()) {
                    finishRefresh();
                    refreshList();
                    return;
                }

                // Appended pages go to the end of the data, which the reversed adapter draws at
                // the top.
                mCommentList.getComments().addAll(data.getComments());
                mCommentList.setLastTimeStamp(data.getLastTimeStamp());

                LogUtils.LOGD(TAG, "onListResponse mCommentList:" + mCommentList.getComments().size());
            } else {
                mCommentList = data;
                LogUtils.LOGD(TAG, "onListResponse mCommentList = data size:" + mCommentList.getComments().size());
            }

            // Moves the paging cursor so the next pull asks for the following page.
            mLastTimeStamp = data.getLastTimeStamp();

            finishRefresh();
            refreshList();
        }

        @Override
        public void onAddResponse(Comment data) {
            if (mCommentList != null) {
                // Index 0 is drawn as the last row. If no list has loaded yet, the new comment is
                // not stored.
                mCommentList.getComments().add(0, data);
            }

            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(mEditComment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        mEditComment.setText("");
                        mSendButton.setEnabled(false);
                        mCommentAdapter.notifyDataSetChanged();
                        // Scrolls to the last row, where the new comment at data index 0 appears.
                        mListView.setSelection(mCommentAdapter.getCount() - 1); // must be last item.
                    }
                });
            }
        }

        @Override
        public void onDelResponse(ApiResponse data) {
            LogUtils.LOGD(TAG, "before size:" + mCommentList.getComments().size());
            // Removes by object, so the entry must be the same or an equal Comment to
            // mTargetComment picked by the long press.
            mCommentList.getComments().remove(mTargetComment);
            LogUtils.LOGD(TAG, "after size:" + mCommentList.getComments().size());
            mDeleted = true;

            Activity activity = getActivity();
            if (activity instanceof PlayDefaultVideoActivity) {
                final PlayDefaultVideoActivity playActivity = (PlayDefaultVideoActivity)activity;
                // Passes this same listener, so any list it delivers goes through onListResponse.
                playActivity.getCommentList(mMovieId, SORT, mLastTimeStamp, mCommentListener);
            }

            showToast(getString(R.string.deleted_comment));
        }

        @Override
        public void onReportResponse(ApiResponse data) {
            showToast(getString(R.string.reported_comment));
        }

        @Override
        public void onError(int action, String msg, String url) {
            showToast(msg);
        }
    };

    /**
     * Takes a data index, not an adapter position. Indices are reset first so an entry from an
     * earlier menu cannot match.
     */
    private void showCommentActionDialog(int position) {
        mDeleteCommentIndex = -1;
        mReportCommentIndex = -1;

        mTargetComment = mCommentList.getComments().get(position);
        ArrayList<String> list = new ArrayList<String>();
        ArrayList<Integer> textColorList = new ArrayList<Integer>();

        // Delete option will be set only if it is a deletable comment
        if (1 == mTargetComment.getCanDelFlg()) {
            list.add(getString(R.string.delete_comment));
            textColorList.add(getResources().getColor(R.color.black));
            mDeleteCommentIndex = 0;
        }

        // It must be another user's comment to show the report option
        if (0 == mTargetComment.getIsMine()) {
            list.add(getString(R.string.report_comment));
            textColorList.add(getResources().getColor(R.color.black));
            if (list.size() == 1) {
                mReportCommentIndex = 0; // First item
            } else {
                mReportCommentIndex = 1; // Second item
            }
        }

        // With neither flag set, no menu is shown; for a comment of your own with getCanDelFlg 1,
        // the menu is just Delete with the report index at -1.
        if (mDeleteCommentIndex == -1 && mReportCommentIndex == -1) {
            return;
        }

        int[] textColors = new int[textColorList.size()];
        for (int i = 0; i < textColors.length; i++) {
            textColors[i] = textColorList.get(i);
        }

        ListDialogFragment ldf = ListDialogFragment.newInstance(R.string.comment, list.toArray(new String[0]), textColors, null, 0, mListDialogListener);
        ldf.show(getFragmentManager(), "dialog");
    }

    private ListDialogFragment.OnSelectItemListener mListDialogListener = new ListDialogFragment.OnSelectItemListener() {
        @Override
        public void onSelectItem(int requestCode, int item) {
            // The two indices are never equal when both are set, because they are 0 and 1, so each
            // entry selects a single branch.
            if (item == mDeleteCommentIndex) {
                if (!setSelectItem()) {
                    return;
                }

                // The menu index becomes the confirm dialog's request code, which onPositiveClick
                // compares again to pick the action.
                showComfirmDialog(getString(R.string.comfirm_delete_comment), mDeleteCommentIndex);
            } else if (item == mReportCommentIndex) {
                if (!setSelectItem()) {
                    return;
                }
                showComfirmDialog(getString(R.string.comfirm_report_comment), mReportCommentIndex);
            }
        }

        @Override
        public void onDismiss(int requestCode) {
        }

        @Override
        public void onCancel(int requestCode) {
        }
    };

    private void showComfirmDialog(String comfirmStr, int requestCode) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        AlertDialogFragment newFragment = AlertDialogFragment.newInstance(
                comfirmStr,
                requestCode,
                R.layout.fragment_alert_dialog,
                false,
                false);

        newFragment.setListener(mButtonClickListener);
        newFragment.show(getFragmentManager(), "alert_dialog");
    }

    private AlertDialogFragment.OnButtonClickListener mButtonClickListener = new AlertDialogFragment.OnButtonClickListener() {

        @Override
        public void onPositiveClick(int requestCode) {
            // Another debounce, so a double tap on the positive button sends a single request.
            if (!setSelectItem()) {
                return;
            }

            CommentModel cm = mCommentModel;

            if (requestCode == mDeleteCommentIndex) {
                // The result arrives in onDelResponse, or in onError on failure.
                cm.delComment(mTargetComment.getCommentId(), mCommentListener);
            } else if (requestCode == mReportCommentIndex) {
                // The result arrives in onReportResponse, or in onError on failure.
                cm.reportComment(mTargetComment.getCommentId(), mCommentListener);
            }
        }

        @Override
        public void onNegativeClick(int requestCode) {
        }
    };

    class CommentAdapter extends BaseAdapter {
        private LayoutInflater mInflater = LayoutInflater.from(getActivity());

        @Override
        public int getCount() {
            // Zero rows until the first list reply has stored mCommentList.
            return (mCommentList == null) ? 0 : mCommentList.getComments().size();
        }

        @Override
        public Comment getItem(int position) {
            // Reverses the order: with 3 comments, position 0 shows index 2 and position 2 shows
            // index 0.
            return mCommentList.getComments().get(getValidPos(position));
        }

        @Override
        public long getItemId(int position) {
            // The comment's own id serves as the row id.
            return getItem(position).getCommentId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView != null) {
                // Recycled rows reuse the holder stored in their tag, so findViewById runs only
                // when a row is inflated.
                holder = (ViewHolder)convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.row_comment, parent, false);
                holder = new ViewHolder(convertView);
                // The loading placeholder is set once per inflated row; recycled rows keep it.
                initViewHolder(holder);
                convertView.setTag(holder);
            }

            final Comment comment = getItem(position);

            // Every row field is reset from the comment, so nothing from the row's earlier comment
            // remains.
            holder.userIcon.setImageUrl(comment.getIconFile(), mImageLoader);
            holder.commentUser.setText(comment.getNickName());
            holder.comment.setText(comment.getComment());
            holder.from.setText(comment.getAppName());
            holder.timeAgo.setText(comment.getTimeAgo());

            return convertView;
        }

        private void initViewHolder(ViewHolder viewHolder) {
            viewHolder.userIcon.setDefaultImageResId(R.drawable.thum_videolist_loading_01);
        }

        class ViewHolder {
            NetworkImageView userIcon;
            TextView commentUser;
            TextView comment;
            TextView from;
            TextView timeAgo;

            public ViewHolder(View view) {
                userIcon = (NetworkImageView)view.findViewById(R.id.row_comment_icon);
                commentUser = (TextView)view.findViewById(R.id.row_comment_comment_user);
                comment = (TextView)view.findViewById(R.id.row_comment_comment);
                from = (TextView)view.findViewById(R.id.row_comment_from);
                timeAgo = (TextView)view.findViewById(R.id.row_comment_time_ago);
            }
        }
    }

    /**
     * Redraws on the UI thread and does nothing once the fragment has no activity.
     */
    private void refreshList() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.LOGD(TAG, "refreshList size:" + mCommentList.getComments().size());
                    mCommentAdapter.notifyDataSetChanged();
                    int count = mListView.getCount();
                    // Short lists of up to 7 rows jump to the last row, for example row 4 of 5.
                    // Longer lists keep their scroll position, so a page added at the top does not
                    // move the view.
                    if (count <= 7) {
                        mListView.setSelection(count - 1);
                    }
                }
            });
        }
    }

    /**
     * Maps between adapter position and data index in either direction: with size 5, 0 becomes 4
     * and 4 becomes 0.
     */
    private int getValidPos(int position) {
        return (mCommentList.getComments().size() - position) - 1;
    }

    /**
     * Returns true for the first call and false for any call within the next 500 ms, when the
     * posted runnable clears the flag.
     */
    private boolean setSelectItem() {
        boolean ret = true;
        synchronized (mItemSelected) {
            if (mItemSelected) {
                ret = false;
            } else {
                mItemSelected = true;
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            synchronized (mItemSelected) {
                                mItemSelected = false;
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 500);
            }
        }

        return ret;
    }

    /**
     * Shows the toast on the UI thread; the message is dropped if the fragment has no activity.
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

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        // The display height sets how far the slide moves.
        Display d = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);

        Animator a = null;
        // Opening slides in from one screen height below to 0. Closing slides out from 0 down by
        // the screen height. The other two cases hold at 0 for the same duration.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                a = ObjectAnimator.ofFloat(this, "translationY", new float[]{size.y, 0});
                a.setDuration(getResources().getInteger(R.integer.comment_animation_duration));
            } else {
                a = ObjectAnimator.ofFloat(this, "translationY", new float[]{0, 0});
                a.setDuration(getResources().getInteger(R.integer.comment_animation_duration));
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) { // pop_enter
                a = ObjectAnimator.ofFloat(this, "translationY", new float[]{0, 0});
                a.setDuration(getResources().getInteger(R.integer.comment_animation_duration));
            } else { // pop_exit
                a = ObjectAnimator.ofFloat(this, "translationY", new float[]{0, size.y});
                a.setDuration(getResources().getInteger(R.integer.comment_animation_duration));
            }
        } else {
            // Any other transition uses the default animator.
            a = super.onCreateAnimator(transit, enter, nextAnim);
        }

        return a;
    }

    /**
     * ゲームアプリカラーを適用
     *
     * @param rootView
     */
    private void applyPalette(View rootView) {
        // The color is applied only when FileUtils reports a color resource by that name, so
        // without one the toolbar and spinner keep their default colors.
        if (FileUtils.isResourceExists(getActivity(), "myOpenrecBackgroundColor", "color")) {
            // オーバーレイとプログレスを設定されたカラーに変更する
            int myOpenrecBackgroundColor = FileUtils.getResourceId(getActivity(), "myOpenrecBackgroundColor", "color");

            ToolbarView headerView = (ToolbarView)rootView.findViewById(R.id.comment_tool_bar);
            headerView.setToolbarColor(myOpenrecBackgroundColor);

            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.pull_to_refresh_list_swipe_layout);
            // The same color is used for the pull-to-refresh spinner, so it matches the toolbar.
            swipeRefreshLayout.setColorSchemeResources(myOpenrecBackgroundColor);
        }
    }
}
