/*
 * The working state is the shared picture list in ImageServer. init loads it from the edited post
 * or the room's draft, onActivityResult replaces it with the picker's result and showImages draws
 * it. For a new post that was not sent, onDestroy stores the list with the text as the room's
 * draft. Sending a new post hands a NewPost to PostServer and leaves at once. Editing uploads
 * local pictures one at a time through uploadThenEdit, then calls editPost and sends UPDATE_DATA
 * to POST_LIST. While an edit runs, flying and the disabled send button keep a second one from
 * starting.
 */
package com.veltadex.moocmate.ui.fragment.post;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.ClickableCheck;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.Post;
import com.veltadex.moocmate.model.wrapper.NewPost;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.server.PostServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.activity.SelectImageActivity;
import com.veltadex.moocmate.ui.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a new post (text and up to ImageServer.MAX_SELECT_IMAGE_COUNT pictures) into a room, or
 * edits an existing plain post. The chosen pictures live in ImageServer.getUploadImages(), which
 * PostCheckImageDetailFragment also reads and trims.
 */
public class PostNewFragment extends BaseFragment {

    static final String TAG = PostNewFragment.class.getSimpleName();

    /**
     * Matched in onActivityResult to pick out the picker's result.
     */
    public static final int REQUEST_SELECT_IMAGES = 10088;

    /**
     * 0 when an edited post carries no room info.
     */
    int mRoomID;
    /**
     * The post being edited; null when writing a new one.
     */
    Post mPost;
    /**
     * Set once a new post is handed off, so onDestroy removes the draft instead of saving it.
     */
    boolean sent;
    /**
     * True while an edit's uploads or request are running; onUploadFailed or editPost's onResponse
     * clears it.
     */
    boolean flying;

    EditText mEditor;
    LinearLayout mImageGroup;
    TextView mSendBtn;
    View mAddImageBtn;

    public static PostNewFragment newInstance(int roomID) {
        PostNewFragment fragment = new PostNewFragment();
        Bundle args = new Bundle();
        args.putInt("room_id", roomID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The room id falls back to 0 when the post has no room.
     */
    public static PostNewFragment newInstance(Post post) {
        PostNewFragment fragment = new PostNewFragment();
        fragment.mPost = post;
        Bundle args = new Bundle();
        args.putInt("room_id", post.hasRoomInfo() ? post.getRoom().getId() : 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_post_new;
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected String getTitle() {
        return mPost == null ? "发帖子" : "编辑帖子";
    }

    @Override
    public Config getConfig() {
        return new Config.Builder().hasToolbar(true).hasToolbarShadow(true).build();
    }

    @Override
    protected void init() {
        mRoomID = getArguments().getInt("room_id");
        mEditor = (EditText) findViewById(R.id.post_new_edit);
        mImageGroup = (LinearLayout) findViewById(R.id.post_new_images);
        mSendBtn = (TextView) findViewById(R.id.post_new_send);
        mSendBtn.setOnClickListener(onClick);
        mAddImageBtn = findViewById(R.id.post_new_add_image);
        mAddImageBtn.setOnClickListener(onClick);

        // The picture list is shared, so it is reset to this post's pictures (or the room's draft).
        List<String> images = ImageServer.getInstance().getUploadImages();
        images.clear();
        // An edited post never reads the room draft; only a new post does.
        Post source = mPost != null ? mPost : PostServer.getInstance().getTempPost(mRoomID);
        if (source != null) {
            mEditor.setText(source.getComment());
            if (source.hasImages()) {
                images.addAll(source.getImages());
            }
        }
        // Drawn now because init runs after the views are found; onStart draws the list again
        // later.
        showImages();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pictures may have been removed in PostCheckImageDetailFragment.
        showImages();
    }

    @Override
    public void onDestroy() {
        // Keeps an unsent new post as the room's draft; an empty or sent one clears it.
        if (mPost == null && mEditor != null) {
            String text = mEditor.getText().toString();
            List<String> images = ImageServer.getInstance().getUploadImages();
            // Example: no real text but 2 pictures still keeps a draft; empty text and no pictures
            // removes it.
            if (!sent && (TextUtil.realTextCount(text) > 0 || images.size() > 0)) {
                Post draft = new Post();
                draft.setComment(text);
                // Copied because the next editor clears the shared list.
                draft.setImages(new ArrayList<>(images));
                PostServer.getInstance().setTempPost(draft, mRoomID);
            } else {
                PostServer.getInstance().removeTempPost(mRoomID);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_IMAGES && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<Uri> uris = data.getParcelableArrayListExtra(SelectImageActivity.IMAGE_LIST_URI_KEY);
            if (uris != null) {
                List<String> images = ImageServer.getInstance().getUploadImages();
                // The picker was opened with the current picks, so its result replaces the list
                // instead of adding to it.
                images.clear();
                for (Uri uri : uris) {
                    // Extra uris are dropped; if the maximum were 9, a 12-pick result would keep
                    // the first 9.
                    if (images.size() < ImageServer.MAX_SELECT_IMAGE_COUNT) {
                        images.add(uri.toString());
                    }
                }
                showImages();
            }
        }
    }

    /**
     * Lays the pictures out three to a row. The add button shows while fewer than the maximum are
     * chosen.
     */
    final void showImages() {
        if (mImageGroup == null) {
            return;
        }
        mImageGroup.removeAllViews();
        final List<String> images = ImageServer.getInstance().getUploadImages();
        // 80 dp in pixels; at density 3.0 that is 240 px, and the margin is 240 / 16 = 15 px.
        int size = (int) (80 * mActivity.getResources().getDisplayMetrics().density);
        int margin = size / 16;
        LinearLayout row = null;
        for (int i = 0; i < images.size(); i++) {
            // Rows start at i = 0, 3, 6..., so row is always set before an image is added to it.
            if (i % 3 == 0) {
                row = new LinearLayout(mActivity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                mImageGroup.addView(row);
            }
            ImageView image = new ImageView(mActivity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageLoader.displayImage(images.get(i), image, ImageServer.options);
            final int index = i;
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickableCheck.checkClickable()) {
                        // Opens the picture's detail page; onStart redraws the list when the user
                        // returns.
                        PostCheckImageDetailFragment.newInstance(index).showMe();
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            row.addView(image, lp);
        }
        // Hidden once the list reaches the maximum, so the picker can't be opened for more.
        mAddImageBtn.setVisibility(images.size() < ImageServer.MAX_SELECT_IMAGE_COUNT ? View.VISIBLE : View.GONE);
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!ClickableCheck.checkClickable()) {
                return;
            }
            switch (v.getId()) {
                case R.id.post_new_add_image: {
                    // Passes the current picks so the picker opens with them already selected.
                    ArrayList<Uri> selected = new ArrayList<>();
                    for (String image : ImageServer.getInstance().getUploadImages()) {
                        selected.add(Uri.parse(image));
                    }
                    startActivityForResult(SelectImageActivity.setIntentParams(mActivity,
                            SelectImageActivity.SELECT_IMAGES, selected), REQUEST_SELECT_IMAGES);
                    break;
                }
                case R.id.post_new_send:
                    send();
                    break;
            }
        }
    };

    final void send() {
        if (flying) {
            return;
        }
        String text = mEditor.getText().toString();
        // A copy, so later changes to the shared list don't change what is sent.
        ArrayList<String> images = new ArrayList<>(ImageServer.getInstance().getUploadImages());
        if (TextUtil.realTextCount(text) == 0 && images.isEmpty()) {
            showShortToast("帖子内容不能为空");
            return;
        }
        if (images.size() > ImageServer.MAX_SELECT_IMAGE_COUNT) {
            showShortToast("最多只能发" + ImageServer.MAX_SELECT_IMAGE_COUNT + "张图片");
            return;
        }
        if (mPost == null) {
            NewPost post = new NewPost(mActivity.getApplicationContext(), mRoomID);
            post.setComment(text);
            post.setImages(images);
            // The post list shows the post as sending; NewPost uploads the pictures and posts it.
            PostServer.getInstance().addNewPost(mRoomID, post);
            sent = true;
            // sent is already true here, so the onDestroy that follows removes the draft.
            onBackPressed();
        } else {
            flying = true;
            // Stays disabled until the upload fails or the edit request responds.
            mSendBtn.setEnabled(false);
            uploadThenEdit(text, images);
        }
    }

    /**
     * Editing keeps remote pictures as they are and uploads the local ones first, in order.
     */
    final void uploadThenEdit(final String text, final ArrayList<String> images) {
        // Upload results are posted to the main thread before the list and views are touched.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < images.size(); i++) {
            // Uploads only the first local picture, then returns; on success its url replaces the
            // entry and the method runs again. Example: [remote a, local b, local c] uploads b,
            // then c, then edits.
            if (!images.get(i).startsWith(ImageServer.HTTP_PREFIX)) {
                final int index = i;
                ImageServer.getInstance().uploadImageToQiniu(mActivity.getApplicationContext(), images.get(i),
                        new DefaultBackHandler<String>() {
                            @Override
                            public void onRequestSuccess(final String url) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        images.set(index, url);
                                        uploadThenEdit(text, images);
                                    }
                                });
                            }

                            @Override
                            public void onRequestError(int code, ErrorData errorData) {
                                onUploadFailed(mainHandler);
                            }

                            @Override
                            public void onNetError(String msg) {
                                onUploadFailed(mainHandler);
                            }
                        });
                // Ends this pass; the next pass starts from the upload callback.
                return;
            }
        }
        // A copy is edited, so mPost keeps its old values until the server's result is applied.
        Post edited = mPost.copy();
        edited.setComment(text);
        edited.setImages(images);
        PostServer.getInstance().editPost(edited, mRoomID, mPost.getId(), new DefaultBackHandler<Post>() {
            @Override
            public void onRequestSuccess(Post result) {
                super.onRequestSuccess(result);
                mPost.setValues(result);
                // Makes the post list reload with the edited post.
                HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.POST_LIST, HandlerUtil.MessageCode.UPDATE_DATA);
                // The response can come after the page is gone; then there is no toast and no
                // navigation.
                if (isAdded()) {
                    showShortToast("修改成功");
                    onBackPressed();
                }
            }

            @Override
            public void onResponse() {
                flying = false;
                if (isAdded()) {
                    mSendBtn.setEnabled(true);
                }
            }
        });
    }

    /**
     * Any failed upload ends the chain. The next send builds a new list from the shared one, so
     * pictures already uploaded are uploaded again.
     */
    final void onUploadFailed(Handler mainHandler) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                flying = false;
                if (isAdded()) {
                    showShortToast("上传图片失败，请重试");
                    mSendBtn.setEnabled(true);
                }
            }
        });
    }
}
