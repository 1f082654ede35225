/*
 * Supplies the cells of one emoji grid page as square images. The page's emojis come first and a
 * delete icon fills the last cell. Each emoji image is looked up in EmojiUtil by its overall
 * index, which is built from the page number and the cell's position.
 */
package com.veltadex.moocmate.ui.emoticon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.EmojiUtil;
import com.veltadex.moocmate.ui.widget.SquaredImageView;

/**
 * 表情适配器
 */
public class EmojiAdapter extends BaseAdapter {

    // 上下文
    private Context mContext;
    // 当前页
    private int mPage;

    /**
     * 构造函数
     *
     * @param context 传递的上下文
     * @param page    当前是第几页
     */
    public EmojiAdapter(Context context, int page) {
        this.mContext = context;
        this.mPage = page;
    }


    @Override
    public int getCount() {
        // 每页的表情 + 1个删除按钮
        return EmojiUtil.getEachPageCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        // No item object is returned; taps are resolved by position in EmoticonPageAdapter.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // Recycled views are reused as they are, because every view made here is a
            // SquaredImageView and both branches below reset its image.
            view = new SquaredImageView(mContext);
        } else {
            view = convertView;
        }

        // Example: with 20 emojis per page, getCount is 21, so position 20 is the delete cell; on
        // page 2, position 3 maps to emoji index 2*20+3 = 43.
        if (position == getCount() - 1) { // 最后一个是删除按钮
            ((ImageView) view).setImageResource(R.drawable.icon_delete_emoticon);
        } else {                        // 直接从EmojiUtil取
            ((ImageView) view).setImageResource(EmojiUtil.getResID(mPage * EmojiUtil.getEachPageCount() + position));
        }
        return view;
    }

}
