/*
 * Shows a single message with optional negative and positive buttons; the message is set on the
 * content view itself, so that layout's root must be a TextView.
 */
package com.veltadex.moocmate.ui.dialog;

import android.content.Context;
import android.widget.TextView;

import com.veltadex.moocmate.R;

/**
 * 仅仅和询问相关的对话框，有一个提示和两个按钮
 */
public final class SimpleConfirmDialog extends BaseConfirmDialog {

    public SimpleConfirmDialog(Context context, CharSequence contentText) {
        super(context);
        ((TextView) mContentView).setText(contentText);
    }

    @Override
    protected final int getContentLayoutID() {
        return R.layout.dialog_content_simple_confirm;
    }

    /**
     * Default label and color; a null listener makes the click just dismiss.
     */
    public final SimpleConfirmDialog setNegativeButton(OnButtonClickListener listener) {
        super.setNegativeButton(null, 0, listener);
        return this;
    }

    /**
     * The blue and red variants differ only in the text color resource.
     */
    public final SimpleConfirmDialog setPositiveButtonBlue(String text, OnButtonClickListener listener) {
        super.setPositiveButton(text, R.color.color_24b0f0, listener);
        return this;
    }

    public final SimpleConfirmDialog setPositiveButtonRed(String text, OnButtonClickListener listener) {
        super.setPositiveButton(text, R.color.color_ff6b6b, listener);
        return this;
    }
}
