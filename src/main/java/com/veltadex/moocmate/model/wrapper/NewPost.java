/*
 * Sends a post that may carry local images. start() uploads each image that has no stored key, and
 * each upload callback records its key in imageMap, so the callback that completes the set calls
 * sendPost(). A failed upload goes into errorImg and ends the attempt, and the next start()
 * re-uploads only those paths. sendPost() submits a copy whose image list holds the keys; on
 * success this object takes the server's post and PostServer is told it was sent. notifyUI asks
 * the post list to redraw this item after each state change.
 */
package com.veltadex.moocmate.model.wrapper;

import android.content.Context;
import android.os.Message;

import com.veltadex.moocmate.core.net.ErrorHelper;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.NetworkUtil;
import com.veltadex.moocmate.model.Post;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.server.PostServer;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.server.backhandler.BackHandler;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class NewPost extends Post implements SendingData {

    final static String TAG = NewPost.class.getSimpleName();
    public boolean success;
    public boolean flying;
    /**
     * Maps each local path to the key returned by its upload. Counting its size against
     * getImages() shows when every image is done.
     */
    HashMap<String, String> imageMap;
    /**
     * Paths whose last upload failed. When this is non-empty, the next uploadImage retries just
     * these.
     */
    ArrayList<String> errorImg;
    private Context mContext;
    private int position;
    int roomID;

    public NewPost(Context context, int roomID) {
        super();
        mContext = context;
        position = -1;
        this.roomID = roomID;
        errorImg = new ArrayList<>();
        imageMap = new LinkedHashMap<>();
        setUser(UserServer.getInstance().getUser().toUserMeta());
    }

    @Override
    public void start() {
        success = false;
        flying = true;
        notifyUI();
        // With images, sendPost is reached from the upload callback that completes the set, or here
        // once every image has its key (a retry after the post itself failed).
        if (hasImages() && imageMap.size() < getImages().size()) {
            uploadImage();
        } else {
            sendPost();
        }
    }

    @Override
    public void bindUI(int position) {
        this.position = position;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    final void notifyUI() {
        if (position >= 0) {
            Message msg = Message.obtain();
            msg.what = HandlerUtil.MessageCode.UPDATE_DATA;
            msg.arg1 = position;
            HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.POST_LIST, msg);
        }
    }

    public void uploadImage() {
        if (!NetworkUtil.networkConnected(mContext)) {
            ErrorHelper.getInstance().showErrorMessage("上传图片失败，请检查网络");
            flying = false;
            success = false;
            notifyUI();
            return;
        }
        List<String> uploadList;
        // The failed paths are copied before clearing, so this round's callbacks can add new
        // failures without touching the loop's list. Example: of three images, the second fails,
        // leaving imageMap with two keys and errorImg holding [p2]. start() then uploads only p2,
        // and its success brings the map to three and sends the post.
        if (errorImg.size() > 0) {// 重传
            uploadList = new ArrayList<>(errorImg);
            errorImg.clear();
        } else {
            // First round: every image, in getImages order.
            uploadList = getImages();
        }
        for (int index = 0; index < uploadList.size(); index++) {
            final String path = uploadList.get(index);
            ImageServer.getInstance().uploadImageToQiniu(mContext, path,
                    new DefaultBackHandler<String>() {
                        public void onRequestSuccess(String qiniu) {
                            // indexOf gives a zero-based position, so the first image is logged as
                            // 0.
                            GKLog.i(TAG, "第" + getImages().indexOf(path) + "张图片上传成功"
                                    + " path=" + path + " qiniu=" + qiniu);
                            // Each success checks for completion on its own, so whichever callback
                            // fills the last slot triggers sendPost.
                            imageMap.put(path, qiniu);
                            if (imageMap.size() == getImages().size()) {
                                sendPost();
                            }
                        }

                        @Override
                        public void onRequestError(int code, ErrorData errorData) {
                            // Only this path is recorded for retry. Other uploads from the same
                            // round go on, and their successes still land in imageMap.
                            errorImg.add(path);
                            ErrorHelper.getInstance().showErrorMessage(
                                    "上传第" + getImages().indexOf(path) + "张图片失败，请重试");
                            success = false;
                            flying = false;
                            notifyUI();
                        }

                        @Override
                        public void onNetError(String msg) {
                            errorImg.add(path);
                            ErrorHelper.getInstance().showErrorMessage(
                                    "上传第" + getImages().indexOf(path) + "张图片失败，请重试");
                            success = false;
                            flying = false;
                            notifyUI();
                        }
                    });
        }
    }

    final void replace() {
        PostServer.getInstance().addToAll(this);
    }

    public void sendPost() {
        // Without a connection nothing is sent and the attempt ends.
        if (!NetworkUtil.networkConnected(mContext)) {
            ErrorHelper.getInstance().showErrorMessage("发言失败，请检查网络");
            flying = false;
            success = false;
            notifyUI();
            return;
        }
        setUser_id(UserServer.getInstance().getUser().getId());
        // This post keeps its local paths; the copy that is sent carries the keys, laid out in
        // getImages order, not upload order. Without images, the list is left unchanged.
        Post sent = copy();
        if (imageMap.size() > 0) {
            ArrayList<String> list = new ArrayList<>();
            for (String key : getImages()) {
                // Every path has a key here, because sendPost is only reached once the map covers
                // the list.
                list.add(imageMap.get(key));
            }
            sent.setImages(list);
        }

        BackHandler<Post> bh = new DefaultBackHandler<Post>() {
            @Override
            public void onRequestSuccess(Post post) {
                // Success hands the server's post to setValues, adds this object with addToAll,
                // and reports the send to PostServer for this room.
                NewPost.this.setValues(post);
                NewPost.this.replace();
                NewPost.this.success = true;
                NewPost.this.flying = false;
                PostServer.getInstance().markSendingSuccess(roomID, NewPost.this, post);
                notifyUI();
            }

            @Override
            public void onRequestError(int code, ErrorData errorData) {
                // The inherited handling runs first. Keys already stored stay in imageMap, so a
                // later start() skips the uploads and resends only the post.
                super.onRequestError(code, errorData);
                success = false;
                flying = false;
                notifyUI();
            }

            @Override
            public void onNetError(String msg) {
                super.onNetError(msg);
                success = false;
                flying = false;
                notifyUI();
            }
        };
        PostServer.getInstance().newPost(sent, roomID, bh);
    }

}
