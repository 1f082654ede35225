/*
 * Lets the user search online courses by name and pick one to link. Typing schedules a search on a
 * main-looper Handler two seconds after the last edit. The handler then shows a spinning loading
 * view and calls updateCourses, which asks RoomServer for courses matching the keyword. Results
 * are appended to a SimpleCourseAdapter, and scrolling to the end of the list fetches the next
 * batch. The text watcher, the scroll listener and the request callbacks share the flags
 * noMoreData and loading and the edit counter mSearch, which keep stale and duplicate requests
 * out.
 */
package com.veltadex.moocmate.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.model.Course;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.adapter.SimpleCourseAdapter;

import java.util.List;

/**
 * 具有课程搜索功能的对话框
 */
public class CourseMatchDialog extends BaseConfirmDialog {

    /**
     * Message code for the delayed search; only its identity matters, since removeMessages and
     * handleMessage both match on it.
     */
    private static final int ACTION_QUERY = 1008610010;
    /**
     * Delay in milliseconds between the last edit and the search.
     */
    private static final int QUERY_TIMEOUT = 2000;
    /**
     * A page shorter than this is taken as the last one: 20 courses keep paging on, while 7 set
     * noMoreData.
     */
    private static final int PAGE_SIZE = 20;

    RecyclerView mList;
    EditText mEditor;
    SimpleCourseAdapter mAdapter;
    /**
     * Posts to the main looper, so the delayed search and its view updates run on the UI thread.
     */
    Handler mHandler = new ScheduleHandler();

    private ImageView mLoadingView;
    private TextView mHintView;
    private OnButtonClickListener mListener;
    private String mInitHint = "关联在线课程，申请通过的几率更大哦";
    private String mInputHint = "请输入相关在线课程名称";
    private String mEmptyHint = "未找到相关课程，请检查名称是否正确";
    private String mResultHint = "请选择一门课程来完成关联";

    public CourseMatchDialog(Context context) {
        super(context);
        initViews();
        // No text and no listener: the default-labelled negative button simply dismisses the
        // dialog.
        setNegativeButton(null, 0, null);
    }

    @Override
    protected int getContentLayoutID() {
        return R.layout.dialog_content_search_advice;
    }

    private void initViews() {
        mEditor = (EditText) mContentView.findViewById(R.id.input_editor);
        mLoadingView = (ImageView) mContentView.findViewById(R.id.progress_indicator);
        mList = (RecyclerView) mContentView.findViewById(R.id.list);
        mHintView = (TextView) mContentView.findViewById(R.id.data_hint);
        // Divider and spinner stay hidden until a search shows them.
        mContentView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.GONE);

        //初始化各子view
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new SimpleCourseAdapter(getContext());
        mList.setAdapter(mAdapter);
        mHintView.setText(mInitHint);

        mContentView.findViewById(R.id.editor_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        mEditor.setHint(mInputHint);
        mEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This is the debounce. Every edit cancels the pending search, clears the results
                // and allows paging again; a request still in flight is for the old text, so its
                // answer is dropped. Only non-empty text schedules a new search, so typing three
                // characters within 2 s sends one request.
                mHandler.removeMessages(ACTION_QUERY);
                mAdapter.clear();
                noMoreData = false;
                loading = false;
                mSearch++;
                if (mEditor.getText().length() > 0) {
                    mHandler.sendEmptyMessageDelayed(ACTION_QUERY, QUERY_TIMEOUT);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager manager = (LinearLayoutManager) mList.getLayoutManager();

                // Loads more only when scrolling stops with the list moved off its first item, the
                // last item in view and no request pending; the first-position check stops a short
                // list that fits the screen from fetching again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && manager.findFirstCompletelyVisibleItemPosition() > 0
                        && manager.findLastVisibleItemPosition() == mAdapter.getItemCount() - 1
                        && loading == false) {
                    updateCourses();
                }
            }
        });
    }

    /**
     * Setting empty text fires the text watcher, which cancels any pending search, bumps mSearch
     * so a running request's answer is dropped, and schedules nothing; the hint and negative
     * button then return to their starting state.
     */
    final void reset() {
        mEditor.setText("");
        mHintView.setText(mInitHint);
        mAdapter.clear();
        setNegativeButtonVisibility(View.VISIBLE);
    }

    boolean noMoreData;
    boolean loading;
    /**
     * Counts the edits, so an answer to a request sent before the last edit is known as stale.
     */
    int mSearch;
    /**
     * Does nothing with an empty keyword, after a short page, or while a request is out. The
     * request carries the keyword and the number of courses already loaded, and the callbacks
     * compare their captured search with mSearch to drop answers that arrive after an edit.
     */
    final void updateCourses() {
        if (mEditor.getText().length() == 0 || noMoreData || loading) {
            return;
        }
        loading = true;
        // Captures the edit count at send time for the callbacks below.
        final int search = mSearch;
        RoomServer.getInstance().getMatchingCourseByKeywords(mEditor.getText().toString(), mAdapter.getItemCount(),
                new DefaultBackHandler<List<Course>>() {
                    @Override
                    public void onRequestSuccess(List<Course> courses) {
                        super.onRequestSuccess(courses);
                        if (search != mSearch) {
                            return;
                        }
                        if (courses.size() < PAGE_SIZE) {
                            noMoreData = true;
                        }
                        mAdapter.addData(courses);
                        // Refreshes hint, list and buttons and stops the spinner.
                        updateViewStatus();
                    }

                    @Override
                    public void onResponse() {
                        super.onResponse();
                        // loading is reset only here or by an edit. Until then, updateCourses
                        // ignores further calls.
                        if (search == mSearch) {
                            loading = false;
                        }
                    }

                    @Override
                    public void onNetError(String errMsg) {
                        super.onNetError(errMsg);
                        // Errors also stop the spinner; with nothing loaded this shows the empty
                        // hint and brings back the negative button.
                        updateViewStatus();
                    }

                    @Override
                    public void onRequestError(int code, ErrorData errorData) {
                        super.onRequestError(code, errorData);
                        updateViewStatus();
                    }
                }
        );
    }

    final void updateViewStatus() {
        // An empty adapter shows the empty hint and the negative button. Otherwise the list the
        // search hid comes back with its divider, and the negative button is hidden so the user
        // picks a course.
        if (mAdapter.getItemCount() == 0) {
            mHintView.setText(mEmptyHint);
            setNegativeButtonVisibility(View.VISIBLE);
        } else {
            mList.setVisibility(View.VISIBLE);
            mHintView.setText(mResultHint);
            mContentView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            setNegativeButtonVisibility(View.GONE);
        }
        mLoadingView.clearAnimation();
        mLoadingView.setVisibility(View.GONE);
    }


    /**
     * The dialog does not dismiss itself on a pick; the listener gets this dialog and the
     * adapter's Bundle and must close it.
     */
    public void setOnItemClickListener(final OnButtonClickListener mListener) {
        this.mListener = mListener;
        mAdapter.setOnItemClickListener(new SimpleCourseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, int subPosition, Bundle bundle) {
                mListener.onButtonClick(CourseMatchDialog.this, bundle);
            }
        });
    }

    private class ScheduleHandler extends Handler {

        public ScheduleHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_QUERY:
                    // The list is hidden while the spinner runs; updateViewStatus shows it again.
                    mList.setVisibility(View.INVISIBLE);
                    mLoadingView.setVisibility(View.VISIBLE);
                    Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_rotate);
                    mLoadingView.startAnimation(hyperspaceJumpAnimation);
                    // Takes focus out of the editor once the search starts.
                    mEditor.clearFocus();
                    updateCourses();

                    break;
            }
        }
    }
}
