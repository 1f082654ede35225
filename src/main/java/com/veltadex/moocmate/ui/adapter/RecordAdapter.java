/*
 * Shows a list of posts in a RecyclerView, followed by one loading footer row. The constructor
 * registers with RecordServer and takes the post list it returns. getItemCount adds one row for
 * the footer, and getItemViewType marks the last position as the footer and every other position
 * as a post. onBindViewHolder resets each recycled PostHolder, then fills its header, counters,
 * link card, image grid and text from the Post at that position. Taps reach OnCardClickListener
 * with the position current at tap time, setFooterMode toggles the footer's spinner, and
 * ItemDivider spaces the rows.
 */
package com.veltadex.moocmate.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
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
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.server.RecordServer;
import com.veltadex.moocmate.ui.fragment.post.ImageDetailFragment;
import com.veltadex.moocmate.ui.widget.GridImageGroup;
import com.veltadex.moocmate.ui.widget.TestMovementMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter {

    private static final String TAG = "RecordAdapter";

    /**
     * The two view types only need to differ from each other.
     */
    private static final int ITEM_RECORD = 10086;

    private static final int ITEM_FOOTER = 10010;


    /**
     * Divided by 44 in onBindViewHolder, which gives 440 / 44 = 10. That value is both the line
     * cap for post text and the line count at which the read-more button appears.
     */
    private static final int MAX_TEXT_COUNT = 440;

    private Context mContext;

    /**
     * Post rows map one to one onto this list's indices, so position mData.size() is always the
     * footer.
     */
    List<Post> mData;

    private DisplayImageOptions avatarOptions;

    private DisplayImageOptions coverOptions;

    /**
     * Compared with FooterHolder.FOOTER_LOADING when the footer is bound; it keeps its default of
     * 0 until setFooterMode is called.
     */
    private int footerMode;

    /**
     * Must be set before holders are created. PostHolder attaches its listeners in its constructor
     * only when this is non-null, so holders created earlier never report taps.
     */
    OnCardClickListener mClickListener;

    public RecordAdapter(Context context) {
        mContext = context;
        // Positions passed to the click listener are indices into the list returned here.
        mData = RecordServer.getInstance().registerAdapter(this);

        initImageLoader();
    }

    /**
     * The footer is always the last row, so only that row is refreshed. FooterHolder.FOOTER_LOADING
     * shows the spinning loader; any other value hides it.
     */
    public void setFooterMode(int mode) {
        footerMode = mode;
        // getItemCount is at least 1, so this index is never negative, even with no posts.
        notifyItemChanged(getItemCount() - 1);
    }

    private void initImageLoader() {
        // The avatar size in pixels is read from resources and passed to ImageServer for the
        // avatar options; the cover options take no size.
        int pixelSize = mContext.getResources().getDimensionPixelSize(R.dimen.post_avatar_size);
        avatarOptions = ImageServer.getAvatarDisplayOptions(pixelSize);

        coverOptions = ImageServer.getArticleCoverDisplayOptions();
    }

    public void setClickListener(OnCardClickListener listener) {
        mClickListener = listener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type other than the two below, and getItemViewType never
        // returns another.
        RecyclerView.ViewHolder recordHolder = null;
        switch (viewType) {
            case ITEM_FOOTER: {
                View footer = LayoutInflater.from(mContext).inflate(R.layout.item_list_loading_footer, parent, false);
                recordHolder = new FooterHolder(footer);
                break;
            }

            case ITEM_RECORD: {
                View root = LayoutInflater.from(mContext).inflate(R.layout.item_post_list_post, parent, false);
                recordHolder = new PostHolder(root);
                break;
            }
        }
        return recordHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case ITEM_FOOTER: {
                FooterHolder footerHolder = (FooterHolder) holder;
                if(footerMode == FooterHolder.FOOTER_LOADING) {
                    footerHolder.itemView.setVisibility(View.VISIBLE);
                    // A fresh rotation is loaded on every bind, so rebinding the footer restarts
                    // the spin.
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.loading_rotate);
                    footerHolder.loadingIcon.startAnimation(animation);
                } else {
                    // The footer is made INVISIBLE rather than GONE, so it keeps its height in the
                    // list. Its animation is cleared so the loader does not keep spinning while
                    // hidden.
                    footerHolder.loadingIcon.clearAnimation();
                    footerHolder.itemView.setVisibility(View.INVISIBLE);
                }
                break;
            }

            case ITEM_RECORD: {
                final PostHolder postHolder = (PostHolder) holder;
                final Post post = mData.get(position);

                // Holders are recycled, so anything a previous post may have set (active icons,
                // colors, visible sections, grid children) is reset before this post is applied.
                postHolder.collectImg.setImageResource(R.drawable.icon_post_collect);
                postHolder.likeImg.setImageResource(R.drawable.icon_post_up);
                postHolder.likeCount.setTextColor(mContext.getResources().getColor(R.color.color_94a5af));
                postHolder.replyCount.setTextColor(mContext.getResources().getColor(R.color.color_94a5af));
                postHolder.collectCount.setTextColor(mContext.getResources().getColor(R.color.color_94a5af));

                // Clearing the grid keeps image views from the previous post out of this row.
                postHolder.images.removeAllViews();

                postHolder.text.setVisibility(View.GONE);
                postHolder.images.setVisibility(View.GONE);
                postHolder.readMoreBtn.setVisibility(View.GONE);
                postHolder.link.setVisibility(View.GONE);
                postHolder.linkIndicator.setVisibility(View.GONE);

                ImageLoader.getInstance().displayImage(post.getUser().getAvatar(), postHolder.avatar, avatarOptions);
                // Joins the author's nickname and the room name with a fixed label between them.
                postHolder.nickname.setText(post.getUser().getNickname() + " 发布于 " + post.getRoom().getName());

                postHolder.postTime.setText(TimeUtil.getPostDisplayTime(post.getDate_created()));
                // A zero count shows a word label instead of the number. For example, 0 supports
                // shows the label and 3 supports shows "3". The reply and favorite counts follow
                // the same rule.
                if (post.getSupports_count() == 0) {
                    postHolder.likeCount.setText("点赞");
                } else {
                    postHolder.likeCount.setText(String.valueOf(post.getSupports_count()));
                }
                if (post.getReplies_count() == 0) {
                    postHolder.replyCount.setText("讨论");
                } else {
                    postHolder.replyCount.setText(String.valueOf(post.getReplies_count()));
                }
                if (post.getFavorites_count() == 0) {
                    postHolder.collectCount.setText("收藏");
                } else {
                    postHolder.collectCount.setText(String.valueOf(post.getFavorites_count()));
                }

                // The active icon and the 089bdf color mark a post the user has supported;
                // hasFavorite below does the same for the collect control.
                if (post.is_support()) {
                    postHolder.likeImg.setImageResource(R.drawable.icon_post_up_active);
                    postHolder.likeCount.setTextColor(mContext.getResources().getColor(R.color.color_089bdf));
                } else {
                    postHolder.likeImg.setImageResource(R.drawable.icon_post_up);
                    postHolder.likeCount.setTextColor(mContext.getResources().getColor(R.color.color_94a5af));
                }

                if (post.hasFavorite()) {
                    postHolder.collectImg.setImageResource(R.drawable.icon_post_collect_active);
                    postHolder.collectCount.setTextColor(mContext.getResources().getColor(R.color.color_089bdf));
                } else {
                    postHolder.collectImg.setImageResource(R.drawable.icon_post_collect);
                    postHolder.collectCount.setTextColor(mContext.getResources().getColor(R.color.color_94a5af));
                }


                /**
                 * 内容设置 开始
                 */
                if (post.hasSnapshot()) {
                    // The link card was hidden above and is shown only for posts with an article
                    // snapshot. The video mask is set in both branches because a recycled card may
                    // still be showing it.
                    postHolder.link.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(post.getArticle_snapshot().getCover(), postHolder.linkImg, coverOptions);
                    postHolder.linkTitle.setText(post.getArticle_snapshot().getDisplay());

                    if (post.withVideo()) {
                        postHolder.videoMask.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.videoMask.setVisibility(View.GONE);
                    }
                }

                if (post.hasImages()) {
                    postHolder.images.setVisibility(View.VISIBLE);
                    // The click listener captures this bind's post, so a tap opens that post's
                    // images at the tapped index. The listener is replaced on every bind.
                    postHolder.images.setImageUrls(post.getImages());
                    postHolder.images.setOnImageClickListener(new GridImageGroup.OnImageClickListener() {
                        @Override
                        public void onClick(View v, int position) {
                            ImageDetailFragment.newInstance(post.getImages(), position).showMe();
                        }
                    });
                }

                // A null or empty comment leaves the text view and the read-more button hidden.
                if (!TextUtils.isEmpty(post.getComment())) {
                    // The mask is set before setText because TextView applies auto-linking when
                    // text is set. The linked text is then passed through
                    // TextUtil.customClickableSpan and set again.
                    postHolder.text.setAutoLinkMask(Linkify.WEB_URLS);
                    postHolder.text.setVisibility(View.VISIBLE);
                    postHolder.text.setText(post.getComment());
                    postHolder.text.setText(TextUtil.customClickableSpan(postHolder.text.getText()));

                    // A new movement method is made on each bind so that its listener refers to
                    // this holder.
                    TestMovementMethod movementMethod = new TestMovementMethod();
                    // A tap on plain text (not on a link) counts as a tap on the whole post. It
                    // reads the row's position at the time of the tap; -1 means the row is not in
                    // the adapter.
                    movementMethod.setOnTextClickListener(new TestMovementMethod.TextClickedListener() {
                        @Override
                        public void onTextClicked() {
                            int current = postHolder.getAdapterPosition();
                            if (current >= 0) {
                                mClickListener.onPostClick(current, mData.get(current));
                            }
                        }
                    });
                    postHolder.text.setMovementMethod(movementMethod);
                    // Caps the text at 440 / 44 = 10 lines.
                    postHolder.text.setMaxLines(MAX_TEXT_COUNT / 44);

                    // getLineCount only has a value once the text has been laid out, so the check
                    // is posted to run 100 ms later. A count that reaches 10 shows read-more;
                    // fewer lines hide it.
                    postHolder.text.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (postHolder.text.getLineCount() >= MAX_TEXT_COUNT / 44) {
                                postHolder.readMoreBtn.setVisibility(View.VISIBLE);
                            } else {
                                postHolder.readMoreBtn.setVisibility(View.GONE);
                            }
                        }
                    }, 100);
                }

            /**
             * 内容设置 结束
             */

                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty list still has one row: the footer at position
        // 0.
        return mData.size() + 1;
    }

    /**
     * Inner, non-static class: it reads the adapter's mContext, mData and mClickListener, so each
     * holder belongs to one adapter.
     */
    class PostHolder extends RecyclerView.ViewHolder {

        public View rootView;

        // Post / Article as follows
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

        public View videoMask;

        public ImageView collectImg;

        public TextView collectCount;

        public TextView replyCount;

        public ImageView likeImg;

        public TextView likeCount;

        public View collectBtn;

        public View replyBtn;

        public View likeBtn;

        public PostHolder(View itemView) {
            super(itemView);

            rootView = itemView;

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
            videoMask = rootView.findViewById(R.id.post_content_video_mask);

            collectImg = (ImageView) itemView.findViewById(R.id.post_footer_collect_img);
            collectCount = (TextView) itemView.findViewById(R.id.post_footer_collect_count);
            replyCount = (TextView) itemView.findViewById(R.id.post_footer_reply_count);
            likeImg =  (ImageView) itemView.findViewById(R.id.post_footer_like_img);
            likeCount = (TextView) itemView.findViewById(R.id.post_footer_like_count);

            collectBtn = itemView.findViewById(R.id.post_footer_collect);

            replyBtn = itemView.findViewById(R.id.post_footer_reply);

            likeBtn = itemView.findViewById(R.id.post_footer_like);

            // Hidden here and again on every bind; nothing in this adapter shows it.
            linkIndicator.setVisibility(View.GONE);

            // KITKAT_WATCH is API 20, so the extra bottom margin applies from API 21 on. The cast
            // requires the text view's parent to be a LinearLayout.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                LinearLayout.LayoutParams textLayoutParam = (LinearLayout.LayoutParams) text.getLayoutParams();
                if(textLayoutParam != null) {
                    textLayoutParam.bottomMargin = RecordAdapter.this.mContext.getResources().getDimensionPixelSize(R.dimen.post_text_margin_bottom);
                }
                text.setLayoutParams(textLayoutParam);
            }

            // Listeners are attached once per holder here, not on each bind, because each one
            // looks up its position when tapped.
            bindClick();
        }

        private void bindClick() {
            if (mClickListener != null) {
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the tap happens, so the right post is reported
                        // even after rows above it were inserted or removed without a rebind. A
                        // negative value (no position) drops the tap.
                        if (getAdapterPosition() >= 0) {
                            mClickListener.onPostClick(getAdapterPosition(), mData.get(getAdapterPosition()));
                        }
                    }
                });
                likeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() >= 0) {
                            mClickListener.onLikePostClick(likeImg, likeCount, getAdapterPosition(), mData.get(getAdapterPosition()));
                        }
                    }
                });
                replyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() >= 0) {
                            mClickListener.onReplyClick(getAdapterPosition(), mData.get(getAdapterPosition()));
                        }
                    }
                });
                collectBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() >= 0) {
                            mClickListener.onCollectPostClick(collectImg, collectCount, getAdapterPosition(), mData.get(getAdapterPosition()));
                        }
                    }
                });
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() >= 0) {
                            // The link card always reports a null url, so the receiver has to take
                            // any address from the post.
                            mClickListener.onLinkViewClick(null, getAdapterPosition(), mData.get(getAdapterPosition()));
                        }
                    }
                });
                readMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() >= 0) {
                            mClickListener.onReadMoreClick(getAdapterPosition(), mData.get(getAdapterPosition()));
                        }
                    }
                });
            }
        }


    }

    @Override
    public int getItemViewType(int position) {
        // Mapping all kinds Holder
        return position == getItemCount() - 1 ? ITEM_FOOTER : ITEM_RECORD;
    }


    /**
     * Receives taps from post rows. Each method gets the adapter position at tap time and the Post
     * at that index. The like and collect methods also get the row's icon and count views so the
     * receiver can update them in place.
     */
    public interface OnCardClickListener {
        public void onLinkViewClick(String url, int position, Post data);

        public void onPostClick(int position, Post data);

        public void onLikePostClick(ImageView icon, TextView countView, int position, Post data);

        public void onReplyClick(int position, Post data);

        public void onCollectPostClick(ImageView icon, TextView countView, int position, Post data);

        public void onReadMoreClick(int position, Post data);
    }


    public static class ItemDivider extends RecyclerView.ItemDecoration {

        private Context context;

        public ItemDivider(Context context) {
            this.context = context;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Reads the item count from whatever adapter the RecyclerView holds at the time
            // offsets are computed, and looks up the gap resource on every call.
            RecyclerView.Adapter adapter = parent.getAdapter();
            int itemSize = adapter.getItemCount();
            int childPostition = parent.getChildAdapterPosition(view);

            // Every row gets a top gap, and the last row also gets the same gap below it. A view
            // without an adapter position gets -1 and is treated as a middle row, unless the
            // adapter reports no items.
            outRect.set(0, context.getResources().getDimensionPixelSize(R.dimen.post_list_item_gap), 0, 0);
            if (childPostition == itemSize - 1) {
                outRect.set(0, context.getResources().getDimensionPixelSize(R.dimen.post_list_item_gap), 0, context.getResources().getDimensionPixelSize(R.dimen.post_list_item_gap));
            }
        }
    }

}
