/*
 * Renders a single post's detail screen as one RecyclerView list. Row 0 is the post itself, the
 * following rows are its replies, and the last row is a loading footer. setPost stores the post
 * that getItemCount, getItemViewType and onBindViewHolder all read, so the row layout is derived
 * entirely from mPost. The click listeners are consulted when each holder is constructed, so they
 * must be set before the adapter creates holders. The adapter keeps the first post content view
 * and the most recently bound PostHolder, so callers can measure the post and reach its views.
 * setFooterMode toggles the footer's loading animation.
 */
package com.veltadex.moocmate.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.core.util.TimeUtil;
import com.veltadex.moocmate.model.Post;
import com.veltadex.moocmate.model.PostReply;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.ui.fragment.post.ImageDetailFragment;
import com.veltadex.moocmate.ui.widget.GridImageGroup;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PostDetailAdapter extends RecyclerView.Adapter {

    private static final String TAG = "PostDetailAdapter";
    /**
     * These view-type ids are returned by getItemViewType and switched on when holders are created
     * and bound. Only the fact that they differ matters to the code.
     */
    private static final int ITEM_POST = 2020;
    private static final int ITEM_REPLY = 2021;
    private static final int ITEM_FOOTER = 2022;
    GridImageGroup imgView;

    /**
     * position is the adapter position, and reply is the reply at index position - 1 in the post's
     * reply list, because row 0 holds the post.
     */
    public static interface OnReplyClickListener {
        public void onClick(int position, PostReply reply);

        public void onLongClick(int position, PostReply reply);
    }

    /**
     * The like and collect callbacks receive the icon and count views so the handler can update
     * them in place without rebinding the row.
     */
    public static interface OnPostClickListener {
        public void onPostClick();

        public void onReplyClick();

        /*
        点赞
         */
        public void onLikeClick(ImageView heart, TextView count);

        /*
            收藏
         */
        public void onCollectClick(ImageView collect, TextView collectText);

        /*
           点击文章连接
         */
        public void onLinkClick();
    }

    /**
     * The holders' click handlers read these fields at click time. Whether the handlers are
     * attached at all is decided once, when each holder is built.
     */
    OnReplyClickListener replyClickListener;
    OnPostClickListener postClickListener;

    // FOOTER_NONE: footer hidden, FOOTER_LOADING: footer shows the loading animation
    public int footerMode = FooterHolder.FOOTER_NONE;

    /**
     * Builds the image display options once, because every bind reuses them.
     */
    public PostDetailAdapter(Context context) {
        this.mContext = context;
        initImageLoader();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only ever yields the three types below, so this null start value is
        // always replaced.
        RecyclerView.ViewHolder holder = null;
        View view;
        switch (viewType) {
            case ITEM_POST:
                view = LayoutInflater.from(mContext)
                        .inflate(R.layout.item_post_detail_content, parent, false);
                // Only the first post view inflated is cached. Later post rows keep this
                // reference, and getContentHeight measures it.
                if (mPostContent == null) {
                    mPostContent = view.findViewById(R.id.post_content);
                }
                holder = new PostHolder(view);
                break;
            case ITEM_REPLY:
                view = LayoutInflater.from(mContext)
                        .inflate(R.layout.item_post_detail_reply, parent, false);
                holder = new ReplyHolder(view);
                break;
            case ITEM_FOOTER:
                view = LayoutInflater.from(mContext)
                        .inflate(R.layout.item_list_loading_footer,parent,false);
                holder = new FooterHolder(view);
                break;
        }
        return holder;
    }

    /**
     * A full redraw is needed because the item count can change between 0, 1 and replies + 2.
     */
    public void setPost(Post post) {
        this.mPost = post;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case ITEM_POST:
                PostHolder postHolder = (PostHolder) holder;
                // Remembers the last bound post holder so that getPostHolder can hand its views to
                // callers.
                pHolder = postHolder;
                if (mPost != null) {
                    //init
                    postHolder.images.removeAllViews();
                    // The holder may be rebinding, so every optional section is hidden first. Each
                    // one is shown again below only if the post has that content.
                    postHolder.text.setVisibility(View.GONE);
                    postHolder.images.setVisibility(View.GONE);
                    postHolder.link.setVisibility(View.GONE);
                    postHolder.linkIndicator.setVisibility(View.GONE);
                    ImageLoader.getInstance().displayImage(
                            mPost.getUser().getAvatar(), postHolder.avatar, avatarOptions);
                    postHolder.nickname.setText(mPost.getUser().getNickname());
                    postHolder.postTime.setText(TimeUtil.getPostDisplayTime(mPost.getDate_created()));
                    // A zero count shows the action's label text instead of "0". The reply and
                    // favorite counts below follow the same rule.
                    if (mPost.getSupports_count() == 0) {
                        postHolder.likeCount.setText("点赞");
                    } else {
                        postHolder.likeCount.setText(String.valueOf(mPost.getSupports_count()));
                    }
                    if (mPost.getReplies_count() == 0) {
                        postHolder.replyCount.setText("讨论");
                    } else {
                        postHolder.replyCount.setText(String.valueOf(mPost.getReplies_count()));
                    }
                    if (mPost.getFavorites_count() == 0) {
                        postHolder.collectCount.setText("收藏");
                    } else {
                        postHolder.collectCount.setText(String.valueOf(mPost.getFavorites_count()));
                    }
                    GKLog.i(TAG, "support " + mPost.is_support());
                    // Whether the post is liked picks the active icon with color_089bdf or the
                    // plain icon with color_94a5af. The favorite state below uses the same pair of
                    // colors.
                    if (mPost.is_support()) {
                        postHolder.likeImg.setImageResource(R.drawable.icon_post_up_active);
                        postHolder.likeCount.setTextColor(mContext.getResources().getColor(R.color.color_089bdf));
                    } else {
                        postHolder.likeImg.setImageResource(R.drawable.icon_post_up);
                        postHolder.likeCount.setTextColor(mContext.getResources().getColor(R.color.color_94a5af));
                    }
                    if (mPost.getCurrent_favorite() != null) {
                        GKLog.i(TAG, "Post collection bind false  content=" + mPost.getCurrent_favorite().toString());
                    }
                    if (mPost.hasFavorite()) {
                        postHolder.collectImg.setImageResource(R.drawable.icon_post_collect_active);
                        postHolder.collectCount.setTextColor(mContext.getResources().getColor(R.color.color_089bdf));
                    } else {
                        postHolder.collectImg.setImageResource(R.drawable.icon_post_collect);
                        postHolder.collectCount.setTextColor(mContext.getResources().getColor(R.color.color_94a5af));
                    }
                    if (mPost.hasSupports()) {
                        postHolder.likeListHolder.setVisibility(View.VISIBLE);
                        postHolder.likeListDivider.setVisibility(View.VISIBLE);
                        // Joins the supporters' nicknames with ", " and adds no separator after
                        // the last one. For example, supporters A, B and C give "A, B, C".
                        String likers = "";
                        for (int j = 0; j < mPost.getSupporters().size(); j++) {
                            likers += mPost.getSupporters().get(j).getUser().getNickname();
                            if (j < mPost.getSupporters().size() - 1) {
                                likers += ", ";
                            }
                        }
                        postHolder.likeList.setText(likers);
                    } else {
                        postHolder.likeListHolder.setVisibility(View.GONE);
                        postHolder.likeListDivider.setVisibility(View.GONE);
                    }
                    // The snapshot card shows the cover and display title. The video mask appears
                    // only when withVideo is true, and is hidden otherwise so that a reused view
                    // loses any old mask.
                    if (mPost.hasSnapshot()) {
                        postHolder.link.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(
                                mPost.getArticle_snapshot().getCover(), postHolder.linkImg, coverOptions);
                        postHolder.linkTitle.setText(
                                mPost.getArticle_snapshot().getDisplay());
                        if (mPost.withVideo()) {
                            postHolder.videoMask.setVisibility(View.VISIBLE);
                        } else {
                            postHolder.videoMask.setVisibility(View.GONE);
                        }
                    }
                    if (mPost.hasImages()) {
                        postHolder.images.setVisibility(View.VISIBLE);
                        postHolder.images.setImageUrls(mPost.getImages());
                        // The inner position is the index of the tapped image, which shadows the
                        // bind position. The full image list is passed, so the detail view can
                        // page through all the images.
                        postHolder.images.setOnImageClickListener(new GridImageGroup.OnImageClickListener() {
                            @Override
                            public void onClick(View view, int position) {
                                ImageDetailFragment.newInstance(mPost.getImages(), position).showMe();
                            }
                        });
                    }
                    if (!TextUtils.isEmpty(mPost.getComment())) {
                        postHolder.text.setVisibility(View.VISIBLE);
                        // The auto-link mask must be set before setText, because TextView applies
                        // linkify while setting the text. The linkified text is then read back and
                        // passed through customClickableSpan.
                        postHolder.text.setAutoLinkMask(Linkify.WEB_URLS);
                        postHolder.text.setText(mPost.getComment());
                        postHolder.text.setText(TextUtil.customClickableSpan(postHolder.text.getText()));
                    }
                }
                break;
            case ITEM_REPLY:
                ReplyHolder replyHolder = (ReplyHolder) holder;
                // Subtracts 1 because row 0 is the post. For example, row 3 shows reply index 2.
                PostReply reply = mPost.getReplies().get(position - 1);
                String prefix;
                String text;
                CharSequence content;
                // The "回复 nickname: " prefix is added only when the reply targets a user with a
                // nonzero id, and that prefix is colored. For example, with nickname "ab" the
                // prefix "回复 ab: " is 7 characters long, so the span covers indexes 0 to 7 and the
                // reply text keeps its default color.
                if (reply.getUser_at() != null && reply.getUser_at().getId() != 0) {
                    prefix = "回复 " + reply.getUser_at().getNickname() + ": ";
                    text = prefix + reply.getContent();
                    SpannableString spannable = new SpannableString(text);
                    // content refers to the same SpannableString object, so the span set on the
                    // next line still appears in it.
                    content = spannable;
                    spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#9dadb6")),
                            0, prefix.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    content = reply.getContent();
                }
                // Replies use the same linkify-then-customClickableSpan order as the post text.
                ImageLoader.getInstance().displayImage(reply.getUser().getAvatar(),
                        replyHolder.avatar, avatarOptions);
                replyHolder.nickname.setText(reply.getUser().getNickname());
                replyHolder.replyText.setAutoLinkMask(Linkify.WEB_URLS);
                replyHolder.replyText.setText(content);
                replyHolder.replyText.setText(TextUtil.customClickableSpan(replyHolder.replyText.getText()));
                replyHolder.replyTime.setText(TimeUtil.getPostDisplayTime(reply.getDate_created()));
                break;
            case ITEM_FOOTER:
                FooterHolder footerHolder = ((FooterHolder)holder);
                // Any value other than FOOTER_LOADING stops the animation and hides the footer.
                if(footerMode == FooterHolder.FOOTER_LOADING){
                    footerHolder.itemView.setVisibility(View.VISIBLE);
                    // The rotate animation is loaded again on each bind of the footer while it is
                    // loading.
                    Animation loadingAnimation = AnimationUtils.loadAnimation(mContext,R.anim.loading_rotate);
                    footerHolder.loadingIcon.startAnimation(loadingAnimation);
                }
                else{
                    // Clearing the animation stops the rotation, so nothing animates while the
                    // footer is hidden.
                    footerHolder.loadingIcon.clearAnimation();
                    footerHolder.itemView.setVisibility(View.GONE);
                }
                break;
        }

    }

    /**
     * Set once, on the first post row inflated. getContentHeight reads it.
     */
    private View mPostContent;

    public PostHolder getPostHolder() {
        return pHolder;
    }

    /**
     * Filled in onBindViewHolder. It stays null until the post row has been bound.
     */
    private PostHolder pHolder;

    private Context mContext;
    Post mPost;

    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions coverOptions;

    private int cacheHeight;
    /**
     * ImageLoader管理
     */
    private void initImageLoader() {
        // Avatar options are built for the pixel size of post_avatar_size. Article covers use a
        // separate shared set of options.
        avatarOptions =
                ImageServer.getAvatarDisplayOptions(
                        mContext.getResources()
                                .getDimensionPixelSize(R.dimen.post_avatar_size));
        coverOptions = ImageServer.getArticleCoverDisplayOptions();
    }

    @Override
    public int getItemCount() {
        // With a post that has 3 replies this returns 1 + 3 + 1 = 5, giving the post, three
        // replies and the footer. A post without replies gives 1, so no footer row exists, and a
        // null post gives 0, so nothing is bound.
        if (mPost != null)
            if (mPost.hasReplies())
                return 1 + mPost.getReplies().size() + 1;
            else
                return 1;
        else
            return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The position-0 check comes first, so a post with no replies (count 1) still maps row 0
        // to the post and not to the footer.
        if (position == 0)
            return ITEM_POST;
        else if(position == getItemCount() - 1){
            return ITEM_FOOTER;
        }else {
            return ITEM_REPLY;
        }
    }

    /**
     * This is an inner class, not a static one, so its constructor can reach the adapter's
     * mContext and listener fields.
     */
    public class PostHolder
            extends RecyclerView.ViewHolder {
        public View rootView;

        public ImageView avatar;
        public TextView nickname;
        public TextView postTime;

        public View postContent;

        public View linkIndicator;
        public TextView text;
        public GridImageGroup images;

        public View link;
        public ImageView linkImg;
        public TextView linkTitle;
        public View videoMask;

        public ImageView collectImg;
        public TextView collectCount;
        public TextView replyCount;
        public ImageView likeImg;
        public TextView likeCount;
        public View collectBtn;
        public View replyBtn;
        public View likeBtn;

        public View likeListHolder;
        public TextView likeList;
        public View likeListDivider;

        public PostHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.avatar = (ImageView) this.rootView.findViewById(R.id.avatar);
            this.nickname = (TextView) this.rootView.findViewById(R.id.nickname);
            this.postTime = (TextView) this.rootView.findViewById(R.id.time);

            this.postContent = this.rootView.findViewById(R.id.post_body);
            // Forces a white background on the post body in this detail view.
            this.postContent.setBackgroundResource(R.color.color_ffffff);

            this.linkIndicator = this.rootView.findViewById(R.id.link_indicator);

            this.text = (TextView) this.rootView.findViewById(R.id.post_content_text);
            this.images = (GridImageGroup) this.rootView.findViewById(R.id.post_content_images);

            this.link = this.rootView.findViewById(R.id.post_content_link);
            this.linkImg = (ImageView) this.rootView.findViewById(R.id.post_content_link_image);
            this.linkTitle = (TextView) this.rootView.findViewById(R.id.post_content_link_title);
            this.videoMask = this.rootView.findViewById(R.id.post_content_video_mask);

            this.collectImg = (ImageView) this.rootView.findViewById(R.id.post_footer_collect_img);
            this.collectCount = (TextView) this.rootView.findViewById(R.id.post_footer_collect_count);
            this.replyCount = (TextView) this.rootView.findViewById(R.id.post_footer_reply_count);
            this.likeImg = (ImageView) this.rootView.findViewById(R.id.post_footer_like_img);
            this.likeCount = (TextView) this.rootView.findViewById(R.id.post_footer_like_count);
            this.collectBtn = this.rootView.findViewById(R.id.post_footer_collect);
            this.replyBtn = this.rootView.findViewById(R.id.post_footer_reply);
            this.likeBtn = this.rootView.findViewById(R.id.post_footer_like);

            this.likeListHolder = this.rootView.findViewById(R.id.like_list_holder);
            this.likeList = (TextView) this.rootView.findViewById(R.id.like_list);
            this.likeListDivider = this.rootView.findViewById(R.id.like_list_divider);
            // Hides the post_holder_mask view in this layout.
            this.rootView.findViewById(R.id.post_holder_mask).setVisibility(View.GONE);
            // Only on API levels above KITKAT_WATCH, which means 21 and later, the text gets the
            // post_text_margin_bottom margin. The cast assumes the text's parent is a
            // LinearLayout.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
                if(params != null){
                    params.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.post_text_margin_bottom);
                }
                text.setLayoutParams(params);
            }

            bindClick();
        }

        private void bindClick() {
            // If no post listener has been set yet, the buttons get no click handlers for the life
            // of this holder.
            if (postClickListener != null) {
                collectBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The views are passed so the listener can toggle the icon and count
                        // directly.
                        postClickListener.onCollectClick(collectImg, collectCount);
                    }
                });
                replyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        postClickListener.onReplyClick();
                    }
                });
                likeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        postClickListener.onLikeClick(likeImg, likeCount);
                    }
                });
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        postClickListener.onLinkClick();
                    }
                });
            }
        }
    }

    /**
     * This is also an inner class, so it reads mPost, mContext and replyClickListener from the
     * adapter.
     */
    class ReplyHolder
            extends RecyclerView.ViewHolder {
        public View rootView;

        public ImageView avatar;
        public TextView nickname;
        public TextView replyTime;
        public TextView replyText;

        public ReplyHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.avatar = (ImageView) this.rootView.findViewById(R.id.avatar);
            this.nickname = (TextView) this.rootView.findViewById(R.id.nickname);
            this.replyTime = (TextView) this.rootView.findViewById(R.id.time);
            this.replyText = (TextView) this.rootView.findViewById(R.id.reply_text);
            // Uses the same API-level margin rule as the post text.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) replyText.getLayoutParams();
                if(params != null){
                    params.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.post_text_margin_bottom);
                }
                replyText.setLayoutParams(params);
            }
            bindClick();
        }

        private void bindClick() {
            // Handlers are attached only if a reply listener existed when this holder was built.
            if (replyClickListener != null) {
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition returns -1 while the holder is detached or an update
                        // is pending, so the tap is ignored in that case. Otherwise the reply is
                        // taken at position - 1.
                        if (getAdapterPosition() >= 0) {
                            replyClickListener.onClick(getAdapterPosition(), mPost.getReplies().get(getAdapterPosition() - 1));
                        }
                    }
                });
                rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (getAdapterPosition() >= 0) {
                            replyClickListener.onLongClick(getAdapterPosition(), mPost.getReplies().get(getAdapterPosition() - 1));
                        }
                        // Returning true consumes the long press, so no ordinary click fires after
                        // it.
                        return true;
                    }
                });
            }
        }


    }

    /**
     * Returns the measured height of the cached post content minus the
     * post_list_item_post_footer_height dimension. The post row must already have been created and
     * laid out, because getHeight is 0 before layout.
     */
    public int getContentHeight() {
        GKLog.i(TAG, "getContentHeight getHeight=" + mPostContent.getHeight() + " measure=" + mPostContent.getMeasuredHeight());
        return mPostContent.getHeight() -
                mContext.getResources().getDimensionPixelSize(R.dimen.post_list_item_post_footer_height);
    }

    /**
     * 回复列表的Listener
     *
     * @param replyClickListener
     */
    public void setReplyClickListener(OnReplyClickListener replyClickListener) {
        // Must be called before the adapter creates reply holders, because each holder checks this
        // field only in its constructor.
        this.replyClickListener = replyClickListener;
    }

    /**
     * 帖子的 footter 部分Listener
     *
     * @param postClickListener
     */
    public void setPostClickListener(OnPostClickListener postClickListener) {
        // Must be called before the post row is created, because PostHolder checks this field only
        // in its constructor.
        this.postClickListener = postClickListener;
    }

    /**
     * Clears both listeners, so any holder constructed afterwards gets no click handlers.
     */
    public void recycle() {
        this.postClickListener = null;
        this.replyClickListener = null;
    }

    /**
     * Rebinds only the last row, which getItemViewType maps to the footer whenever the post has
     * replies.
     */
    public void setFooterMode(int footerMode){
        this.footerMode = footerMode;
        notifyItemChanged(getItemCount() - 1);
    }
}
