/*
 * Shows the user's collections in a RecyclerView, with one extra loading footer as the last row.
 * The list comes from CollectionServer.registerAdapter, and the adapter reads and removes items on
 * that same list. Each bind first resets a recycled row, then fills it according to the snapshot
 * genre ("post" or "article") and the room name. The footer's spinner runs only while footerMode
 * is FooterHolder.FOOTER_LOADING. setItemClickListener must be called before any holder is
 * created, because a holder wires its click listeners only in its constructor and only when a
 * listener is already set. ItemDivider spaces the rows.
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
import com.veltadex.moocmate.model.Collection;
import com.veltadex.moocmate.model.CollectionSnapshot;
import com.veltadex.moocmate.model.Snapshot;
import com.veltadex.moocmate.server.CollectionServer;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.ui.fragment.post.ImageDetailFragment;
import com.veltadex.moocmate.ui.widget.GridImageGroup;
import com.veltadex.moocmate.ui.widget.TestMovementMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * @desc: 心藏adapter
 */
public class CollectionsAdapter extends RecyclerView.Adapter {

    private static final String TAG = "CollectionsAdapter";

    /**
     * Not read anywhere in this adapter.
     */
    private static final int MAX_TEXT_COUNT = 440;

    /**
     * View type for every row except the last one, which getItemViewType always reports as
     * ITEM_FOOTER.
     */
    private static final int ITEM_COLLECTION = 10010;
    private static final int ITEM_FOOTER = 10086;
    private Context mContext;

    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions coverOptions;

    /**
     * Compared only with FooterHolder.FOOTER_LOADING, so any other value, including the initial 0,
     * renders the footer hidden.
     */
    private int footerMode;
    /**
     * Read once, when each CollectionHolder is built, so holders created while it is null never
     * get row, long-click or link listeners; the text-tap listener in onBindViewHolder reads it at
     * tap time instead.
     */
    OnCollectionClickListener mClickListener;

    /**
     * Adapter positions 0 to size-1 map straight onto this list, and position size is the footer.
     */
    List<Collection> mData;

    public CollectionsAdapter(Context context) {
        mContext = context;
        // The list returned here is used directly as mData, so mData.get and remove() both act on
        // that returned list.
        mData = CollectionServer.getInstance().registerAdapter(this);
        initImageLoader();
    }

    /**
     * Only the footer row is rebound. For example, with 5 collections getItemCount is 6, so
     * notifyItemChanged(5) is called.
     */
    public void setFooterMode(int footerMode) {
        this.footerMode = footerMode;
        notifyItemChanged(getItemCount() - 1);
    }

    public boolean isFooterLoading() {
        return footerMode == FooterHolder.FOOTER_LOADING;
    }

    private void initImageLoader() {
        // Avatar options are built for the post_avatar_size dimension in pixels.
        avatarOptions = ImageServer.getAvatarDisplayOptions(mContext.getResources().getDimensionPixelSize(R.dimen.post_avatar_size));
        coverOptions = ImageServer.getArticleCoverDisplayOptions();
    }

    /**
     * Any viewType other than the two constants returns null, but getItemViewType only ever
     * produces those two.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType){
            case ITEM_COLLECTION:
                View item = LayoutInflater.from(mContext).inflate(R.layout.item_list_collection, parent, false);
                holder = new CollectionHolder(item);
                break;
            case ITEM_FOOTER:
                item = LayoutInflater.from(mContext).inflate(R.layout.item_list_loading_footer, parent, false);
                holder = new FooterHolder(item);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        switch (getItemViewType(position)){
            case ITEM_COLLECTION:
                final CollectionHolder holder = (CollectionHolder) viewHolder;

                // Safe to index because getItemViewType gives ITEM_COLLECTION only for positions
                // below mData.size().
                final Collection collection = mData.get(position);
                // Holders are recycled, so every optional part is cleared and hidden first and
                // then shown again only by the genre branches below; a collection without a
                // snapshot shows none of them.
                holder.images.removeAllViews();
                holder.text.setVisibility(View.GONE);
                holder.images.setVisibility(View.GONE);
                holder.readMoreBtn.setVisibility(View.GONE);
                holder.link.setVisibility(View.GONE);
                holder.linkIndicator.setVisibility(View.GONE);
                holder.applyInfoHolder.setVisibility(View.GONE);
                holder.videoMask.setVisibility(View.GONE);
                holder.nickname.setVisibility(View.GONE);
                holder.postTime.setVisibility(View.GONE);
                holder.avatar.setImageDrawable(null);
                holder.divider.setVisibility(View.GONE);
                holder.from.setVisibility(View.GONE);
                // A collection without a snapshot keeps the empty state set above, and its room
                // line stays hidden too, since that is set only inside this block.
                if(collection.hasSnapshot()) {
                    final CollectionSnapshot snapshot = collection.getSnapshot();


                    //设置各genre的特有字段
                    if ("post".equals(snapshot.getGenre())) {
                        if(snapshot.hasUserInfo()) {
                            holder.nickname.setText(snapshot.getUser().getNickname());
                            holder.nickname.setVisibility(View.VISIBLE);
                        }
                        holder.postTime.setVisibility(View.VISIBLE);
                        holder.postTime.setText(TimeUtil.getPostDisplayTime(collection.getDate_created()));
                        if(snapshot.hasSnapshot()){
                            Snapshot article_snapshot = snapshot.getArticle_snapshot();
                            // The shared-link box is shown only for a non-empty article snapshot,
                            // with "分享了一个链接" as the indicator and a video mask when the article
                            // has video.
                            if(!article_snapshot.isEmpty()){
                                holder.link.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(article_snapshot.getCover(), holder.linkImg, coverOptions);
                                holder.linkTitle.setText(article_snapshot.getDisplay());

                                holder.linkIndicator.setText("分享了一个链接");
                                holder.linkIndicator.setVisibility(View.VISIBLE);

                                if(article_snapshot.isWith_video()){
                                    holder.videoMask.setVisibility(View.VISIBLE);
                                } else {
                                    holder.videoMask.setVisibility(View.GONE);
                                }
                            }
                        }

                        //用户信息
                        ImageLoader.getInstance().displayImage(snapshot.getUser().getAvatar(), holder.avatar, avatarOptions);

                        //图片
                        if(snapshot.hasImages()) {
                            holder.images.setVisibility(View.VISIBLE);
                            holder.images.setImageUrls(snapshot.getImages());
                            // A new listener replaces the previous one on every bind and captures
                            // this row's snapshot, so a tap opens that snapshot's images starting
                            // at the tapped index.
                            holder.images.setOnImageClickListener(new GridImageGroup.OnImageClickListener() {
                                @Override
                                public void onClick(View v, int position) {
                                    ImageDetailFragment.newInstance(snapshot.getImages(), position).showMe();
                                }
                            });
                        }
                        //内容
                        if (!TextUtils.isEmpty(snapshot.getDisplay())) {
                            // The auto-link mask is set before the text so web URLs are linkified.
                            // Then TextUtil.customClickableSpan re-wraps the resulting text, so
                            // the order of these two setText calls matters.
                            holder.text.setAutoLinkMask(Linkify.WEB_URLS);
                            holder.text.setVisibility(View.VISIBLE);
                            holder.text.setText(snapshot.getDisplay());
                            holder.text.setText(TextUtil.customClickableSpan(holder.text.getText()));
                            // Taps on the text are forwarded as item clicks. The position is read
                            // at tap time, and -1 (no position, as when the row was removed) is
                            // ignored.
                            TestMovementMethod method = new TestMovementMethod();
                            method.setOnTextClickListener(new TestMovementMethod.TextClickedListener() {
                                @Override
                                public void onTextClicked() {
                                    int adapterPosition = holder.getAdapterPosition();
                                    if (adapterPosition >= 0 && mClickListener != null) {
                                        mClickListener.onItemClick(adapterPosition, mData.get(adapterPosition));
                                    }
                                }
                            });
                            holder.text.setMovementMethod(method);
                            // Text is capped at 10 lines. The line count is only valid after
                            // layout, so the read-more check runs 100 ms later. Text that reaches
                            // 10 lines, including exactly 10, shows the button.
                            holder.text.setMaxLines(10);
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

                    }
                    // This is a separate if rather than else-if. A genre that matches neither
                    // branch shows only the room line.
                    if ("article".equals(snapshot.getGenre())) {
                        holder.link.setVisibility(View.VISIBLE);
                        holder.linkIndicator.setVisibility(View.VISIBLE);
                        // The cover and title come from the article snapshot when there is one.
                        // Otherwise a null URI replaces any cover left from a recycled row, and
                        // the title falls back to the snapshot's own display text.
                        if(snapshot.hasSnapshot()){
                            ImageLoader.getInstance().displayImage(snapshot.getArticle_snapshot().getCover(), holder.linkImg, coverOptions);
                            holder.linkTitle.setText(snapshot.getArticle_snapshot().getDisplay());
                        } else {
                            ImageLoader.getInstance().displayImage(null, holder.linkImg, coverOptions);
                            holder.linkTitle.setText(snapshot.getDisplay());
                        }

                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.article_collection_on, holder.avatar);
                        holder.nickname.setVisibility(View.GONE);
                        holder.linkIndicator.setText("链接收藏");
                        holder.postTime.setVisibility(View.GONE);
                    }

                    // The divider and the "来自 " room label are shown or hidden together, depending
                    // on whether the room has a name.
                    if (TextUtil.isEmpty(collection.getRoom().getName())) {
                        holder.divider.setVisibility(View.GONE);
                        holder.from.setVisibility(View.GONE);
                    } else {
                        holder.divider.setVisibility(View.VISIBLE);
                        holder.from.setVisibility(View.VISIBLE);
                        holder.from.setText("来自 " + collection.getRoom().getName());
                    }

                }
                break;
            case ITEM_FOOTER:
                // The footer is rebound whenever setFooterMode calls notifyItemChanged.
                FooterHolder footerHolder = (FooterHolder) viewHolder;
                // Any other mode hides the footer but keeps its height, as it is INVISIBLE rather
                // than GONE.
                if(footerMode == FooterHolder.FOOTER_LOADING){
                    footerHolder.itemView.setVisibility(View.VISIBLE);
                    Animation rotate = AnimationUtils.loadAnimation(mContext, R.anim.loading_rotate);
                    footerHolder.loadingIcon.startAnimation(rotate);
                } else {
                    // A recycled footer may still be spinning, so the animation is cleared before
                    // hiding it.
                    footerHolder.loadingIcon.clearAnimation();
                    footerHolder.itemView.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * The position must be a collection index, not the footer's. After notifyItemRemoved the
     * footer moves to the new last index. For example, removing 1 of 4 items leaves the footer at
     * position 3.
     */
    public void remove(int position){
        mData.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        // The footer always adds one row, so empty data gives a count of 1 containing just the
        // footer.
        return mData.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 3 collections the count is 4, so position 3 is the footer and
        // positions 0 to 2 are collections.
        return position == getItemCount() - 1 ? ITEM_FOOTER : ITEM_COLLECTION;
    }

    /**
     * The class is non-static because it reads the adapter's mContext, mClickListener and mData.
     */
    class CollectionHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public ImageView avatar;
        public TextView nickname;
        public TextView postTime;
        public TextView linkIndicator;
        public TextView text;
        public GridImageGroup images;

        public View readMoreBtn;
        public View link;

        public ImageView linkImg;
        public TextView linkTitle;
        public View videoMask;

        public View applyInfoHolder;
        public TextView applyTitle;
        public TextView applyTopic;
        public TextView applySummary;

        public TextView from;
        public View divider;

        public CollectionHolder(View view) {
            super(view);
            rootView = view;
            avatar = (ImageView) rootView.findViewById(R.id.avatar);
            nickname = (TextView) rootView.findViewById(R.id.nickname);
            postTime = (TextView) rootView.findViewById(R.id.time);
            linkIndicator = (TextView) rootView.findViewById(R.id.link_indicator);
            text = (TextView) rootView.findViewById(R.id.post_content_text);
            images = (GridImageGroup) rootView.findViewById(R.id.post_content_images);

            readMoreBtn = rootView.findViewById(R.id.post_content_read_more);
            link = rootView.findViewById(R.id.post_content_link);

            linkImg = (ImageView) rootView.findViewById(R.id.post_content_link_image);
            linkTitle = (TextView) rootView.findViewById(R.id.post_content_link_title);
            videoMask = rootView.findViewById(R.id.post_content_video_mask);

            applyInfoHolder = rootView.findViewById(R.id.post_content_application);
            applyTitle = (TextView) rootView.findViewById(R.id.application_title);
            applyTopic = (TextView) rootView.findViewById(R.id.application_topic);
            applySummary = (TextView) rootView.findViewById(R.id.application_summary);

            from = (TextView) rootView.findViewById(R.id.collection_from);
            divider = rootView.findViewById(R.id.divider);

            // On API levels above KITKAT_WATCH (21 and up), the post text gets a bottom margin
            // from post_text_margin_bottom. The cast requires the text's parent to be a
            // LinearLayout.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) text.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.post_text_margin_bottom);
                }
                text.setLayoutParams(layoutParams);
            }
            bindClick();
        }

        /**
         * Each handler reads getAdapterPosition at click time rather than at bind time, so it
         * stays correct after items move. Clicks on a row with no position (-1) are ignored.
         */
        private void bindClick(){
            if(mClickListener != null){
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getAdapterPosition() >= 0){
                            mClickListener.onItemClick(getAdapterPosition(), mData.get(getAdapterPosition()));
                        }
                    }
                });
                rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if(getAdapterPosition() >= 0){
                            mClickListener.onItemLongClick(getAdapterPosition(), mData.get(getAdapterPosition()));
                        }
                        // Returning true consumes the long press, so a plain click does not also
                        // fire.
                        return true;
                    }
                });
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getAdapterPosition() >= 0){
                            mClickListener.onLinkClick(getAdapterPosition(), mData.get(getAdapterPosition()));
                        }
                    }
                });
            }
        }
    }

    public void setItemClickListener(OnCollectionClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Each callback receives the adapter position together with the Collection at that index in
     * mData.
     */
    public interface OnCollectionClickListener{
        void onItemClick(int position, Collection collection);
        void onItemLongClick(int position, Collection collection);
        void onLinkClick(int position, Collection collection);
    }

    /**
     * The gap size is read from resources on every call, and the decoration works with whatever
     * adapter the RecyclerView holds.
     */
    public static class ItemDivider extends RecyclerView.ItemDecoration{
        private Context context;
        public ItemDivider(Context context){
            this.context = context;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.Adapter adapter = parent.getAdapter();
            int position = parent.getChildAdapterPosition(view);
            //防止view复用出错，赋默认值
            outRect.set(0, context.getResources().getDimensionPixelSize(R.dimen.post_list_item_gap), 0, 0);
            //最后一个
            if(position == adapter.getItemCount() - 1){
                // The last row, which is the footer for CollectionsAdapter, also gets the gap
                // below it. A position of -1 for a view being removed never matches, so such a
                // view gets only the top gap.
                outRect.set(0, context.getResources().getDimensionPixelSize(R.dimen.post_list_item_gap), 0, context.getResources().getDimensionPixelSize(R.dimen.post_list_item_gap));
            }
        }
    }
}
