/*
 * Feeds the emoji board to a ViewPager. Each page is a GridView backed by an EmojiAdapter for that
 * page number. Pages are cached in a SparseArray, so each is inflated once and only detached and
 * re-added afterwards. A tap in a grid becomes an overall emoji index plus a delete flag and goes
 * to the listener set through setSelectedListener; SelectedListener turns that into the emoji's
 * text or a delete call.
 */
package com.veltadex.moocmate.ui.emoticon;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.EmojiUtil;

public class EmoticonPageAdapter extends PagerAdapter {

    private Context mContext;
    private SparseArray<View> views;

    /**
     * Stays null until setSelectedListener is called; taps before then are ignored.
     */
    OnItemSelectListener mSelectedListener;

    public interface OnItemSelectListener {
        /**
         * isDelete is true when the delete cell was tapped rather than an emoji.
         */
        void onEmotionSelect(int position, boolean isDelete);
    }

    /**
     * Turns a selection into the emoji's text, or a tap on the delete cell into onDelete.
     */
    public abstract static class SelectedListener implements OnItemSelectListener {
        @Override
        public void onEmotionSelect(int position, boolean isDelete) {
            if (isDelete) {
                onDelete();
            } else {
                // position is the overall index computed in instantiateItem, and the view argument
                // is always null.
                onSelected(null, EmojiUtil.getCodePointString(position));
            }
        }

        public abstract void onSelected(View view, String word);

        public abstract void onDelete();
    }

    // 构造，需要传递的参数
    public EmoticonPageAdapter(Context context) {
        this.mContext = context;
        views = new SparseArray<>();
    }

    @Override
    public int getCount() {
        return EmojiUtil.getPageCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Pages are the inflated views themselves, so identity is enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // Pages are cached by position, in any order. A position not yet cached has no view, and
        // the page is inflated once.
        View view = views.get(position);
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_emoticon_board_page, container, false);
            GridView gridView = (GridView) view.findViewById(R.id.emoticon_grid);
            gridView.setAdapter(new EmojiAdapter(mContext, position));

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                    // pos 是每页里的位置，position是第几页
                    // 转换成总的pos
                    if (mSelectedListener != null) {
                        // Example: with 20 per page, cell 5 of page 2 sends 45 with isDelete
                        // false; the last cell, pos 20, sends true, and SelectedListener then
                        // ignores the index.
                        mSelectedListener.onEmotionSelect(position * EmojiUtil.getEachPageCount() + pos, pos == EmojiUtil.getEachPageCount());
                    }
                }
            });
            views.put(position, view);
        }

        container.addView(view);

        return view;
    }

    public void setSelectedListener(OnItemSelectListener selectedListener) {
        mSelectedListener = selectedListener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cached view is only removed from the container and stays in views, so
        // instantiateItem can add it again.
        container.removeView(views.get(position));
    }
}
