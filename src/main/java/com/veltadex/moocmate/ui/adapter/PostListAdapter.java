/*
 * Shows a room's posts in a RecyclerView, with posts still being sent listed first, then the
 * room's loaded posts, then one footer row whose loading state is set from outside. Both lists
 * come from PostServer; the sending list is fetched again on every getItemCount call, so outgoing
 * posts appear or vanish after the next notify. onBindViewHolder resets each recycled row to
 * defaults before filling in counts, images, link card and text, and sends taps to the
 * OnCardClickListener. Sending posts also show a spinner or a failure icon, and the user can retry
 * or delete a failed one. ItemDivider adds the vertical gaps by asking the adapter for each
 * child's view type.
 */
package com.veltadex.moocmate.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.core.util.TimeUtil;
import com.veltadex.moocmate.model.Post;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.model.wrapper.NewLinkPost;
import com.veltadex.moocmate.model.wrapper.SendingData;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.server.PostServer;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.dialog.SimpleConfirmDialog;
import com.veltadex.moocmate.ui.dialog.SimpleListDialog;
import com.veltadex.moocmate.ui.fragment.post.ImageDetailFragment;
import com.veltadex.moocmate.ui.widget.GridImageGroup;
import com.veltadex.moocmate.ui.widget.TestMovementMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 讨论， 动态等列表Adapter
 */


public class PostListAdapter extends RecyclerView.Adapter {

    private static final String TAG = PostListAdapter.class.getSimpleName();
    private static final int ITEM_TASK = 2005;
    private static final int ITEM_POST = 2006;
    private static final int ITEM_FOOTER = 2007;
    /**
     * Posts not yet confirmed by the server, always placed before mData; reassigned from
     * PostServer in the constructor and in each getItemCount call.
     */
    List<Post> sendingData;

    /**
     * Callbacks receive the adapter position and the Post captured when the row was bound.
     */
    public interface OnCardClickListener {

        void onPostClick(int position, Post postData);

        /**
         * The icon and count views are passed so the listener can update the row in place after a
         * like.
         */
        void onLikePostClick(ImageView likeImage, TextView likeCount, int position, Post postData);

        void onReplyClick(int position, Post postData);

        void onCollectPostClick(ImageView collectImage, TextView collectCount, int position, Post postData);

        void onLinkViewClick(int position, Post postData);

        void onReadMoreClick(int position, Post postData);

        void onTaskClick(View view, int position);
    }

    private static final int MAX_TEXT_LINE_COUNT = 20;
    private static final int MAX_CONTENT_WORDS = 220;
    // 10010: 隐藏footer, 10086: 加载中
    private int footerMode = FooterHolder.FOOTER_NONE;
    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions coverOptions;
    Context mContext;
    /**
     * The room's loaded posts, as returned by PostServer when this adapter registers for the room.
     */
    List<Post> mData;
    OnCardClickListener mClickListener;
    int mRoomID;
    private Room mRoom;

    /**
     * The context must stay valid for the adapter's lifetime: it is used for inflation, resources,
     * dialogs and animations.
     */
    public PostListAdapter(Context context, int roomID) {
        mContext = context;
        mData = PostServer.getInstance().registerPostAdapter(roomID, this);
        sendingData = PostServer.getInstance().getSendingCache(roomID);
        mRoomID = roomID;
        // The avatar options are built for the post_avatar_size dimension in pixels.
        avatarOptions = ImageServer.getAvatarDisplayOptions(mContext.getResources().getDimensionPixelSize(R.dimen.post_avatar_size));
        coverOptions = ImageServer.getArticleCoverDisplayOptions();
    }

    /**
     * Only room's id is used: the stored Room is looked up again through RoomServer, so it may be
     * null if that lookup finds nothing, which just hides the deputy indicator.
     */
    public void setRoom(Room room) {
        mRoom = RoomServer.getInstance().getRoomByID(room.getId());
        notifyDataSetChanged();
    }

    /**
     * Only the footer row, always the last adapter position, is redrawn.
     */
    public void setFooterMode(int mode) {
        footerMode = mode;
        notifyItemChanged(getItemCount() - 1);
    }

    public boolean isFooterLoading(){
        return footerMode==FooterHolder.FOOTER_LOADING;
    }

    /**
     * Counts sending plus loaded posts and leaves out the footer, unlike getItemCount.
     */
    public int getDataCount() {
        return mData.size() + sendingData.size();
    }

    /**
     * Must be set before rows are created: PostHolder.bindClick reads it once in the holder
     * constructor, and onBindViewHolder skips all tap handlers while it is null.
     */
    public void setClickListener(OnCardClickListener clickListener) {
        mClickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Any view type other than post or footer returns a null holder.
        switch (viewType) {
            case ITEM_POST: {
                View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_post_list_post, parent, false);
                holder = new PostHolder(itemView);

                break;
            }

            case ITEM_FOOTER: {
                View footerView = LayoutInflater.from(mContext).inflate(R.layout.item_list_loading_footer, parent, false);
                holder = new FooterHolder(footerView);
                break;
            }

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        switch (getItemViewType(position)) {
            case ITEM_POST: {
                final PostHolder holder = (PostHolder) viewHolder;
                final int sendingSize = sendingData.size();
                final Post post;
                // Positions below the sending count map into sendingData and the rest into mData
                // shifted down. With 2 sending posts, position 1 is sendingData[1] and position 3
                // is mData[1].
                if(sendingSize>0&&position-sendingSize<0){
                    post = sendingData.get(position);
                }else{
                    post = mData.get(position - sendingSize);
                }




                // 防止cell复用
                holder.collectImg.setImageResource(R.drawable.icon_post_collect);
                holder.likeImg.setImageResource(R.drawable.icon_post_up);
                holder.likeCount.setTextColor(mContext.getResources().getColor(R.color.color_94a5af));
                holder.replyCount.setTextColor(mContext.getResources().getColor(R.color.color_94a5af));
                holder.collectCount.setTextColor(mContext.getResources().getColor(R.color.color_94a5af));
                holder.images.removeAllViews();
                holder.text.setVisibility(View.GONE);
                holder.images.setVisibility(View.GONE);
                holder.readMoreBtn.setVisibility(View.GONE);
                holder.link.setVisibility(View.GONE);
                holder.linkIndicator.setVisibility(View.GONE);
                holder.postTime.setVisibility(View.VISIBLE);
                holder.iconLoading.setVisibility(View.GONE);
                holder.iconFailed.setVisibility(View.GONE);
                holder.rootView.setLongClickable(false);
                holder.rootView.setClickable(true);
                // Each listener captures this bind's position and post, so a row that moves
                // without rebinding reports its old position.
                if (mClickListener != null) {
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mClickListener.onPostClick(position, post);
                        }
                    });
                    holder.likeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mClickListener.onLikePostClick(holder.likeImg, holder.likeCount, position, post);
                        }
                    });
                    holder.replyBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mClickListener.onReplyClick(position, post);
                        }
                    });
                    holder.collectBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mClickListener.onCollectPostClick(holder.collectImg, holder.collectCount, position, post);
                        }
                    });
                    holder.link.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mClickListener.onLinkViewClick(position, post);
                        }
                    });
                    holder.readMoreBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mClickListener.onReadMoreClick(position, post);
                        }
                    });
                }
                // Clickability is reset here because a recycled holder may still be disabled from
                // a failed sending post.
                holder.collectBtn.setClickable(true);
                holder.likeBtn.setClickable(true);
                holder.replyBtn.setClickable(true);
                holder.readMoreBtn.setClickable(true);
                if(post instanceof SendingData){
                    final SendingData data = (SendingData) post;
                    // The adapter position is handed to the SendingData on each bind.
                    data.bindUI(position);
                    // An unsent post has nothing to like, reply to or collect yet, so its row taps
                    // are disabled and only the long-press delete stays active.
                    if(!data.isSuccess()){
                        holder.rootView.setOnClickListener(null);
                        holder.rootView.setLongClickable(true);
                        holder.collectBtn.setClickable(false);
                        holder.likeBtn.setClickable(false);
                        holder.replyBtn.setClickable(false);
                        holder.readMoreBtn.setClickable(false);
                    }
                    // Sending in progress: the time is replaced by a spinning loading icon. The
                    // animation is cleared first so a rebind restarts it instead of keeping an old
                    // one.
                    if(data.isFlying()){
                        holder.postTime.setVisibility(View.GONE);
                        holder.iconLoading.setVisibility(View.VISIBLE);
                        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.loading_rotate);
                        holder.iconLoading.clearAnimation();
                        holder.iconLoading.startAnimation(operatingAnim);
                    }else if(!data.isSuccess()){
                        holder.postTime.setVisibility(View.GONE);
                        holder.iconLoading.setVisibility(View.GONE);
                        holder.iconFailed.setVisibility(View.VISIBLE);
                        holder.rootView.setLongClickable(true);
                    }
                    // This listener is set on every SendingData row; tapping the failure icon
                    // offers a single retry button.
                    holder.iconFailed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(position>=0){
                                String msg = "文章正在路上";
                                // Link posts show a different message from other posts.
                                if(!(post instanceof NewLinkPost)){
                                    msg = "发帖失败";
                                }
                                new SimpleConfirmDialog(mContext,msg).setNegativeButton(null).
                                setPositiveButtonRed("重试", new BaseConfirmDialog.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClick(Dialog dialog, Bundle bundle) {
                                        dialog.dismiss();
                                        // Retrying restarts the same SendingData object; the row
                                        // then shows its new state when it is next bound.
                                        data.start();
                                    }
                                }).show();
                            }
                        }
                    });
                }

                // Avatar loading goes through Universal Image Loader, which handles the async load
                // into the reused ImageView.
                ImageLoader.getInstance().displayImage(post.getUser().getAvatar(), holder.avatar, avatarOptions);


                // The indicator is shown only for deputies of the room set through setRoom; before
                // that mRoom is null and it stays hidden.
                if (mRoom != null && mRoom.isDeputy(post.getUser())) {
                    holder.linkIndicator.setVisibility(View.VISIBLE);
                }
                holder.nickname.setText(post.getUser().getNickname());
                holder.postTime.setText(TimeUtil.getPostDisplayTime(post.getDate_created()));
                // A zero count shows a word label instead of the number; the same rule applies to
                // replies and favorites below.
                if (post.getSupports_count() == 0) {
                    holder.likeCount.setText("点赞");
                } else {
                    holder.likeCount.setText(String.valueOf(post.getSupports_count()));
                }
                if (post.getReplies_count() == 0) {
                    holder.replyCount.setText("讨论");
                } else {
                    holder.replyCount.setText(String.valueOf(post.getReplies_count()));
                }
                if (post.getFavorites_count() == 0) {
                    holder.collectCount.setText("收藏");
                } else {
                    holder.collectCount.setText(String.valueOf(post.getFavorites_count()));
                }
                // The icon and colour are set in both branches, so a recycled row never keeps
                // another post's liked state.
                if (post.is_support()) {
                    holder.likeImg.setImageResource(R.drawable.icon_post_up_active);
                    holder.likeCount.setTextColor(mContext.getResources().getColor(R.color.color_089bdf));
                } else {
                    holder.likeImg.setImageResource(R.drawable.icon_post_up);
                    holder.likeCount.setTextColor(mContext.getResources().getColor(R.color.color_94a5af));
                }
                if (post.hasFavorite()) {
                    holder.collectImg.setImageResource(R.drawable.icon_post_collect_active);
                    holder.collectCount.setTextColor(mContext.getResources().getColor(R.color.color_089bdf));
                } else {
                    holder.collectImg.setImageResource(R.drawable.icon_post_collect);
                    holder.collectCount.setTextColor(mContext.getResources().getColor(R.color.color_94a5af));
                }
                // The link card was hidden in the reset above and is shown only for posts with an
                // article snapshot; the video mask is set in both branches so recycled rows stay
                // correct.
                if (post.hasSnapshot()) {
                    holder.link.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(post.getArticle_snapshot().getCover(), holder.linkImg, coverOptions);
                    holder.linkTitle.setText(post.getArticle_snapshot().getDisplay());
                    if(post.withVideo()){
                        holder.videoMask.setVisibility(View.VISIBLE);
                    }else{
                        holder.videoMask.setVisibility(View.GONE);
                    }
                }
                // The image grid was emptied and hidden in the reset, so posts without images show
                // nothing.
                if (post.hasImages()) {
                    holder.images.setVisibility(View.VISIBLE);
                    holder.images.setImageUrls(post.getImages());
                    // Tapping an image opens a detail view of all the post's images, starting at
                    // the tapped index.
                    holder.images.setOnImageClickListener(new GridImageGroup.OnImageClickListener() {
                        @Override
                        public void onClick(View v, int index) {
                            ImageDetailFragment.newInstance(post.getImages(), index).showMe();
                        }
                    });
                }
                // Web URLs are linked automatically, then the text is rewrapped by
                // TextUtil.customClickableSpan; the text is set twice because the second call
                // works on the linkified text.
                if (!TextUtils.isEmpty(post.getComment())) {
                    holder.text.setAutoLinkMask(Linkify.WEB_URLS);
                    holder.text.setVisibility(View.VISIBLE);
                    holder.text.setText(post.getComment());
                    holder.text.setText(TextUtil.customClickableSpan(holder.text.getText()));
                    TestMovementMethod method = new TestMovementMethod();
                    // A tap on plain text acts like a post tap, but only for loaded posts:
                    // positions below sendingSize are ignored, and the post is read fresh from
                    // mData with the offset removed.
                    method.setOnTextClickListener(new TestMovementMethod.TextClickedListener() {
                        @Override
                        public void onTextClicked() {
                            if(position >=0 && mClickListener != null){
                                if(position >=sendingSize){
                                    mClickListener.onPostClick(position, mData.get(position-sendingSize));
                                }
                            }

                        }
                    });
                    holder.text.setMovementMethod(method);
                    // Caps the text at 10 lines; the read-more check below uses the same
                    // threshold.
                    holder.text.setMaxLines(10);
                    // 等待排版完成后，根据行数决定是否显示“阅读更多”
                    holder.text.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (holder.text.getLineCount() >= 10) {
                                holder.readMoreBtn.setVisibility(View.VISIBLE);
                            } else {
                                holder.readMoreBtn.setVisibility(View.GONE);
                            }
                        }
                    }, 100);
                }
                break;
            }
            case ITEM_FOOTER: {
                FooterHolder holder = (FooterHolder) viewHolder;
                // When not loading the footer turns INVISIBLE, not GONE, so it keeps its height
                // and the divider's bottom gap still holds.
                if (footerMode == FooterHolder.FOOTER_LOADING) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.loading_rotate);
                    holder.loadingIcon.startAnimation(operatingAnim);
                } else {
                    holder.loadingIcon.clearAnimation();
                    holder.itemView.setVisibility(View.INVISIBLE);
                }
                break;
            }


        }
    }


    /**
     * Reloading sendingData here keeps the count and the list in sync, since RecyclerView asks for
     * the count before it binds.
     */
    @Override
    public int getItemCount() {
        sendingData = PostServer.getInstance().getSendingCache(mRoomID);
        // The +1 is the footer row, which always exists even when both lists are empty.
        return mData.size() + 1 + sendingData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the final position is the footer; every other position is a post.
        if (position == getItemCount() - 1) {
            return ITEM_FOOTER;
        } else{
            return ITEM_POST;
        }
    }

    /**
     * Finds the task row's views and hides its alert section from the start.
     */
    class TaskHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView alertText;
        public TextView taskContent;
        public TextView taskDeadline;
        public View alert;

        public TaskHolder(View view) {
            super(view);
            rootView = view;
            alertText = (TextView) rootView.findViewById(R.id.task_alert_text);
            taskContent = (TextView) rootView.findViewById(R.id.task_content);
            taskDeadline = (TextView) rootView.findViewById(R.id.task_deadline);
            alert = rootView.findViewById(R.id.alert);
            alert.setVisibility(View.GONE);
        }


    }

    /**
     * Holds one post row's views; built once per inflated view and reused across binds.
     */
    class PostHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView avatar;
        public TextView nickname;
        public TextView postTime;
        public View linkIndicator;
        public TextView text;
        public GridImageGroup images;
        public View readMoreBtn;
        public View link;
        public ImageView linkImg;
        public TextView linkTitle;
        public ImageView collectImg;
        public TextView collectCount;
        public TextView replyCount;
        public ImageView likeImg;
        public TextView likeCount;
        public View collectBtn;
        public View replyBtn;
        public View likeBtn;
        public View iconFailed;
        public View iconLoading;
        public View videoMask;


        public PostHolder(View view) {
            super(view);
            rootView = view;
            avatar = (ImageView) rootView.findViewById(R.id.avatar);
            nickname = (TextView) rootView.findViewById(R.id.nickname);
            postTime = (TextView) rootView.findViewById(R.id.time);
            linkIndicator = rootView.findViewById(R.id.link_indicator);
            text = (TextView) rootView.findViewById(R.id.post_content_text);
            images = (GridImageGroup) rootView.findViewById(R.id.post_content_images);
            readMoreBtn = rootView.findViewById(R.id.post_content_read_more);
            link = rootView.findViewById(R.id.post_content_link);
            linkImg = (ImageView) rootView.findViewById(R.id.post_content_link_image);
            linkTitle = (TextView) rootView.findViewById(R.id.post_content_link_title);
            collectImg = (ImageView) rootView.findViewById(R.id.post_footer_collect_img);
            collectCount = (TextView) rootView.findViewById(R.id.post_footer_collect_count);
            replyCount = (TextView) rootView.findViewById(R.id.post_footer_reply_count);
            likeImg = (ImageView) rootView.findViewById(R.id.post_footer_like_img);
            likeCount = (TextView) rootView.findViewById(R.id.post_footer_like_count);
            collectBtn = rootView.findViewById(R.id.post_footer_collect);
            replyBtn = rootView.findViewById(R.id.post_footer_reply);
            likeBtn = rootView.findViewById(R.id.post_footer_like);
            iconFailed = rootView.findViewById(R.id.icon_failed);
            iconLoading = rootView.findViewById(R.id.icon_loading);
            iconFailed.setVisibility(View.GONE);
            iconLoading.setVisibility(View.GONE);
            videoMask = rootView.findViewById(R.id.post_content_video_mask);

            // Applies only above API 20: the post text's bottom margin is replaced with the
            // post_text_margin_bottom dimension.
            if(Build.VERSION.SDK_INT> Build.VERSION_CODES.KITKAT_WATCH) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) text.getLayoutParams();
                if(lp != null) {
                    lp.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.post_text_margin_bottom);
                }
                text.setLayoutParams(lp);
            }
            // Runs once per holder, so the long-press handler uses getAdapterPosition at press
            // time instead of a bound position.
            bindClick();
        }

        private void bindClick(){
            // If no click listener exists when the holder is created, this holder never gets a
            // long-press handler, even if one is set later.
            if(mClickListener==null){
                return ;
            }
            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only rows in the sending range can be deleted; the position is checked
                    // against the current sendingData bounds.
                    if(sendingData!=null&&getAdapterPosition()>=0&&getAdapterPosition()<sendingData.size()){
                        final Post post = sendingData.get(getAdapterPosition());
                        if(post instanceof SendingData){
                            new SimpleListDialog(mContext, SimpleListDialog.SelectMode.NORMAL,new String[]{"删除帖子"}).
                            setOnItemClickListener(new BaseConfirmDialog.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(Dialog dialog, Bundle bundle) {
                                    dialog.dismiss();
                                    // The state is checked again when the option is chosen,
                                    // because the post may have finished sending while the dialog
                                    // was open; a successful post is left in place.
                                    if(!((SendingData) post).isSuccess()) {
                                        PostServer.getInstance().removeSendingCache(mRoomID, post);
                                        notifyDataSetChanged();
                                    }
                                }
                            }).show();
                        }
                    }

                    return true;
                }
            });
        }

    }
    /**
     * Adds spacing from the post_list_item_gap dimension; it reads view types from whichever
     * adapter the RecyclerView holds, so it expects this adapter's constants.
     */
    public static class ItemDivider extends RecyclerView.ItemDecoration {
        private Context context;

        public ItemDivider(Context context) {
            this.context = context;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.Adapter adapter = parent.getAdapter();
            int position = parent.getChildAdapterPosition(view);
            // Each post row gets the gap above it only.
            if (adapter.getItemViewType(position) == ITEM_POST) {
                outRect.set(0, context.getResources().getDimensionPixelSize(R.dimen.post_list_item_gap), 0, 0);
            }
            // The last row, the footer, gets the gap both above and below; this set call replaces
            // whatever was set before.
            if (position == adapter.getItemCount() - 1) {
                outRect.set(0, context.getResources().getDimensionPixelSize(R.dimen.post_list_item_gap), 0, context.getResources().getDimensionPixelSize(R.dimen.post_list_item_gap));
            }

        }
    }


}
