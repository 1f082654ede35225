/*
 * Holds the loading-footer row's icon and hint text and defines the footer modes that
 * CollectionsAdapter compares against. Both BaseViewHolder hooks do nothing, because the adapter
 * binds the footer itself.
 */
package com.veltadex.moocmate.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.ui.adapter.viewholder.BaseViewHolder;

public class FooterHolder extends BaseViewHolder {

    /**
     * FOOTER_NONE works out to 10010. Only FOOTER_LOADING is tested in CollectionsAdapter, so both
     * other modes hide the footer there.
     */
    public static final int FOOTER_NO_MORE = 10000;
    public static final int FOOTER_NONE = FOOTER_NO_MORE + 10;
    public static final int FOOTER_LOADING = 10086;

    public ImageView loadingIcon;
    public TextView hintText;

    public FooterHolder(View view) {
        super(view);
        loadingIcon = (ImageView) view.findViewById(R.id.loading_icon);
        hintText = (TextView) view.findViewById(R.id.hint_text);
    }

    @Override
    public void bindClick(Object o, int position, SimpleListAdapter.OnItemClickListener itemClickListener) {

    }

    @Override
    public void bindData(Object o) {

    }
}
