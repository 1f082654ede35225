/*
 * Caches the views of one post row so a RecyclerView adapter can fill them without looking them up
 * again: the author header, a content container, and a footer of collect, reply and up controls
 * with their icons and counts. Every lookup runs once in the constructor against the inflated row,
 * and the fields are public so binding code writes to them directly. The optional like-list views
 * are looked up only when the constructor is asked for them.
 */
package com.veltadex.moocmate.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;

public class PostViewHolder extends RecyclerView.ViewHolder {

    public View rootView;


    public ImageView avatar;

    public TextView nickname;

    public TextView postTime;

    public ViewGroup postContent;


    public ImageView collectImg;

    public TextView collectCount;

    public TextView replyCount;

    public ImageView upImg;

    public TextView upCount;

    public View likeListHolder;
    public TextView likeList;

    public View collectBtn;

    public View replyBtn;

    public View upBtn;


    /**
     * When withLikeList is false, the like-list views are not looked up. likeListHolder and
     * likeList then stay null, so callers must check them before use.
     */
    public PostViewHolder(View itemView, boolean withLikeList) {
        super(itemView);

        rootView = itemView;

        // Each lookup needs the matching id in the inflated layout; findViewById returns null for
        // a missing id, so a layout without one leaves that field null and the error only shows
        // when the field is used.
        avatar = (ImageView) rootView.findViewById(R.id.avatar);
        nickname = (TextView) rootView.findViewById(R.id.nickname);
        postTime = (TextView) rootView.findViewById(R.id.time);


        postContent = (ViewGroup) rootView.findViewById(R.id.post_content);


        collectImg = (ImageView) itemView.findViewById(R.id.post_footer_collect_img);
        collectCount = (TextView) itemView.findViewById(R.id.post_footer_collect_count);
        replyCount = (TextView) itemView.findViewById(R.id.post_footer_reply_count);
        upImg =  (ImageView) itemView.findViewById(R.id.post_footer_like_img);
        upCount = (TextView) itemView.findViewById(R.id.post_footer_like_count);

        collectBtn = itemView.findViewById(R.id.post_footer_collect);

        replyBtn = itemView.findViewById(R.id.post_footer_reply);

        upBtn = itemView.findViewById(R.id.post_footer_like);

        if(withLikeList) {
            likeListHolder = itemView.findViewById(R.id.like_list_holder);
            likeList = (TextView) itemView.findViewById(R.id.like_list);
        }

        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }
}
