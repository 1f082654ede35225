package com.veltadex.moocmate.ui.fragment.post;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.ClickableCheck;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.Post;
import com.veltadex.moocmate.model.wrapper.NewLinkPost;
import com.veltadex.moocmate.server.PostServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.share.ShareToMOOCFragment;

/**
 * Shares a link into a room with an optional comment (NewLinkPost turns the link into an article
 * and posts it), or edits the comment of an existing link post.
 */
public class PostNewShareLinkFragment extends BaseFragment {

    static final String TAG = PostNewShareLinkFragment.class.getSimpleName();

    /**
     * 0 when an edited post has no room info.
     */
    int mRoomID;
    /**
     * The link post being edited; null when sharing a new link.
     */
    Post mPost;
    /**
     * Only edits set it; a new share leaves the page at once.
     */
    boolean flying;

    EditText mUrlEditor;
    EditText mCommentEditor;
    TextView mSendBtn;

    public static PostNewShareLinkFragment newInstance(int roomID, String url) {
        // Shares made inside the app go back with onBackPressed after sending.
        return newInstance(roomID, url, false);
    }

    /**
     * fromShare is true when the link came through ShareToMOOCFragment (the browser or another
     * app); after sending, the room's post board is opened in place of the share pages.
     */
    public static PostNewShareLinkFragment newInstance(int roomID, String url, boolean fromShare) {
        PostNewShareLinkFragment fragment = new PostNewShareLinkFragment();
        Bundle args = new Bundle();
        args.putInt("room_id", roomID);
        args.putString("url", url);
        args.putBoolean("from_share", fromShare);
        fragment.setArguments(args);
        return fragment;
    }

    public static PostNewShareLinkFragment newInstance(Post post) {
        // The url comes from the article snapshot, or is empty without one; mPost is set after the
        // arguments are built.
        PostNewShareLinkFragment fragment = newInstance(post.hasRoomInfo() ? post.getRoom().getId() : 0,
                post.hasSnapshot() ? post.getArticle_snapshot().getUrl() : "", false);
        fragment.mPost = post;
        return fragment;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_post_new_share_link;
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected String getTitle() {
        return mPost == null ? "分享链接" : "编辑帖子";
    }

    @Override
    public Config getConfig() {
        return new Config.Builder().hasToolbar(true).hasToolbarShadow(true).build();
    }

    @Override
    protected void init() {
        mRoomID = getArguments().getInt("room_id");
        mUrlEditor = (EditText) findViewById(R.id.post_link_url);
        mCommentEditor = (EditText) findViewById(R.id.post_link_comment);
        mSendBtn = (TextView) findViewById(R.id.post_link_send);

        String url = getArguments().getString("url");
        if (!TextUtils.isEmpty(url)) {
            mUrlEditor.setText(url);
        }
        if (mPost != null) {
            // Only the comment of a shared link can be edited.
            mUrlEditor.setEnabled(false);
            mCommentEditor.setText(mPost.getComment());
        }
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickableCheck.checkClickable()) {
                    send();
                }
            }
        });
    }

    final void send() {
        if (flying) {
            return;
        }
        String comment = mCommentEditor.getText().toString();
        if (mPost != null) {
            // Edits skip url parsing entirely, and the comment may be empty.
            edit(comment);
            return;
        }
        String url = TextUtil.parseUrl(mUrlEditor.getText().toString());
        // Text with no usable link stops here with a toast.
        if (TextUtil.isEmpty(url)) {
            showShortToast("无效链接");
            return;
        }
        if (TextUtils.isEmpty(Uri.parse(url).getScheme())) {
            url = "http://" + url;
        }
        NewLinkPost post = new NewLinkPost(mActivity.getApplicationContext(), mRoomID, url);
        post.setComment(comment);
        // The post list shows the link as sending while NewLinkPost waits for the article.
        PostServer.getInstance().addNewPost(mRoomID, post);

        if (getArguments().getBoolean("from_share")) {
            // Pops ShareToMOOCFragment and every page above it, this one included, then opens the
            // room's post list.
            mActivity.getSupportFragmentManager().popBackStack(ShareToMOOCFragment.class.getName(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            PostListFragment.newInstance(mRoomID).showMe();
        } else {
            onBackPressed();
        }
    }

    final void edit(String comment) {
        flying = true;
        mSendBtn.setEnabled(false);
        // A copy carries the new comment, so mPost stays unchanged until the server's result
        // arrives.
        Post edited = mPost.copy();
        edited.setComment(comment);
        PostServer.getInstance().editPost(edited, mRoomID, mPost.getId(), new DefaultBackHandler<Post>() {
            @Override
            public void onRequestSuccess(Post result) {
                super.onRequestSuccess(result);
                mPost.setValues(result);
                HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.POST_LIST, HandlerUtil.MessageCode.UPDATE_DATA);
                if (isAdded()) {
                    showShortToast("修改成功");
                    onBackPressed();
                }
            }

            @Override
            public void onResponse() {
                // Re-enables sending once the edit request has a response.
                flying = false;
                if (isAdded()) {
                    mSendBtn.setEnabled(true);
                }
            }
        });
    }
}
