/*
 * Shows a list of text items in a dialog, either as a plain list or with single choice, and
 * reports a tapped item to a listener. The constructor finds the ListView and builds an
 * ArrayAdapter whose item layout follows the chosen mode. updateListItem rebuilds the adapter with
 * the same mode.
 */
package com.veltadex.moocmate.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veltadex.moocmate.R;

/**
 * 带有列表样式内容的对话框
 */
public final class SimpleListDialog extends BaseConfirmDialog {

    public enum SelectMode {
        NORMAL,
        SINGLE_CHOICE,
        MULTI_CHOICE
    }

    private SelectMode mSelectMode;
    ListView mItemList;

    public SimpleListDialog(Context context, SelectMode mode, CharSequence[] items) {
        super(context);
        mSelectMode = mode;
        mItemList = (ListView) mContentView.findViewById(R.id.dialog_item_list);
        setListConfig(mSelectMode, items);
    }

    @Override
    protected final int getContentLayoutID() {
        return R.layout.dialog_content_simple_list;
    }

    public final SimpleListDialog setNegativeButton() {
        super.setNegativeButton(null, 0, null);
        return this;
    }

    public final void updateListItem(CharSequence[] items) {
        setListConfig(mSelectMode, items);
    }

    /**
     * Acts only in single-choice mode; it scrolls to the position and sets the check mark only
     * when the position lies in 0..count-1.
     */
    public final SimpleListDialog setSingleSelected(int position) {
        if (mItemList.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
            mItemList.setSelection(position);
            if (position >= 0 && position < mItemList.getCount()) {
                mItemList.setItemChecked(position, true);
            }
        }
        return this;
    }

    private void setListConfig(SelectMode mode, CharSequence[] items) {
        ArrayAdapter<CharSequence> adapter;
        int listLayoutID = 0;
        switch (mode) {
            // NORMAL leaves the list's choice mode as the layout set it.
            case NORMAL:
                listLayoutID = R.layout.dialog_simple_list_item_normal;
                break;
            case SINGLE_CHOICE:
                mItemList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listLayoutID = R.layout.dialog_simple_list_item_single;
                break;
            case MULTI_CHOICE:
                throw new IllegalStateException("对话框多选还没写呢...");
        }
        adapter = new ArrayAdapter<>(getContext(), listLayoutID, R.id.dialog_simple_list_text, items);
        mItemList.setAdapter(adapter);
    }

    /**
     * Each tap passes a new Bundle with the item's index under "position" and its text under
     * "content"; the dialog stays open, so the listener must dismiss it.
     */
    public final SimpleListDialog setOnItemClickListener(final OnButtonClickListener listener) {
        mItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle result = new Bundle();
                // Items are read back as Strings, so the array given to this dialog should hold
                // Strings.
                String content = (String) mItemList.getAdapter().getItem(position);
                result.putInt("position", position);
                result.putCharSequence("content", content);
                listener.onButtonClick(mInstance, result);
            }
        });
        return this;
    }
}
