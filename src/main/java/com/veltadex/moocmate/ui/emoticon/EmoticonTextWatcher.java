/*
 * Turns newly inserted characters into emoji images. onTextChanged saves where the edit starts and
 * how many characters it inserted. afterTextChanged then passes that range and the dimension-based
 * size to EmojiUtil.appendEmoji, so the two callbacks rely on running in that order.
 */
package com.veltadex.moocmate.ui.emoticon;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.EmojiUtil;

/**
 * Shows the emoji characters just typed or inserted as emoji images.
 */
public class EmoticonTextWatcher implements TextWatcher {
    private final Context mContext;
    private final int mEmojiSize;
    private int mStart;
    private int mCount;

    public EmoticonTextWatcher(Context context) {
        mContext = context;
        mEmojiSize = context.getResources().getDimensionPixelSize(R.dimen.chat_emoji_size);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mStart = start;
        mCount = count;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A pure deletion reports a count of 0, so nothing is converted.
        if (mCount > 0) {
            EmojiUtil.appendEmoji(mContext, s, mStart, mCount, mEmojiSize);
        }
    }
}
