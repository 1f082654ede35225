/*
 * Provides the shared frame for the app's confirm dialogs: a styled dialog whose root layout
 * receives a content view inflated from the subclass's layout, plus a negative and a positive
 * button. Both buttons start hidden and appear only when a subclass calls the matching setter.
 * That setter also wires the click to a listener, which receives the dialog and the Bundle from
 * getPositiveResult or getNegativeResult. Subclasses choose the content layout, look up their own
 * views in mContentView after the super constructor returns, and may override the result methods.
 */
package com.veltadex.moocmate.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltadex.moocmate.R;

/**
 * 通用对话框的基类
 * 提供一些最基本的api，默认对话框中只有一个提示文字和两个按钮
 */
public abstract class BaseConfirmDialog extends Dialog {

    /**
     * Called in place of the default dismiss; the Bundle comes from getPositiveResult or
     * getNegativeResult and is null unless a subclass overrides them.
     */
    public interface OnButtonClickListener {
        void onButtonClick(Dialog dialog, Bundle result);
    }

    /**
     * Holds this same dialog so the anonymous click listeners can hand it on and dismiss it.
     */
    protected Dialog mInstance;

    private LinearLayout mRootLayout;
    private TextView mNegativeButton;
    private TextView mPositiveButton;

    protected View mContentView;

    public BaseConfirmDialog(Context context) {
        super(context, R.style.BaseMOOCDialog);
        setContentView(R.layout.dialog_base_confirm);
        mInstance = this;
        mRootLayout = (LinearLayout) findViewById(R.id.dialog_root_layout);
        // getContentLayoutID is called here, while the subclass's fields are still unset, so
        // overrides must return a constant and must not read instance state.
        mContentView = LayoutInflater.from(context).inflate(getContentLayoutID(), mRootLayout, false);
        // Index 0 places the content ahead of the views the base layout already holds.
        mRootLayout.addView(mContentView, 0);
        initDefaultConfig();
    }

    private void initDefaultConfig() {
        mPositiveButton = (TextView) findViewById(R.id.pos_btn);
        mNegativeButton = (TextView) findViewById(R.id.neg_btn);

        //设定按钮默认文字
        mPositiveButton.setText(getContext().getString(R.string.dialog_pos_normal));
        mNegativeButton.setText(getContext().getString(R.string.dialog_neg_normal));

        //设置按钮的默认不可见
        mPositiveButton.setVisibility(View.GONE);
        mNegativeButton.setVisibility(View.GONE);

        //点击空白关闭对话框
        setCanceledOnTouchOutside(true);

        //设置对话框窗口的默认宽度
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Width comes from a dimension resource; height wraps the content.
        lp.width = getContext().getResources().getDimensionPixelSize(R.dimen.classroom_confirm_dialog_width);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * A null text keeps the default label, and a colorID of 0 keeps the current text color. With a
     * listener, the click calls it and leaves dismissing to it; without one, the click just
     * dismisses. Returns this for chaining.
     */
    protected BaseConfirmDialog setNegativeButton(String text, @ColorRes int colorID,
                                           final OnButtonClickListener listener) {
        //修改按钮文字与颜色
        mNegativeButton.setVisibility(View.VISIBLE);
        if (text != null) {
            mNegativeButton.setText(text);
        }
        if (colorID != 0) {
            mNegativeButton.setTextColor(getContext().getResources().getColor(colorID));
        }

        //设置点击事件
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onButtonClick(mInstance, getNegativeResult());
                } else {
                    mInstance.dismiss();
                }
            }
        });

        return this;
    }

    /**
     * Works like setNegativeButton, but passes getPositiveResult to the listener.
     */
    protected BaseConfirmDialog setPositiveButton(String text, @ColorRes int colorID,
                                           final OnButtonClickListener listener) {
        //修改按钮文字与颜色
        mPositiveButton.setVisibility(View.VISIBLE);
        if (text != null) {
            mPositiveButton.setText(text);
        }

        if (colorID != 0) {
            mPositiveButton.setTextColor(getContext().getResources().getColor(colorID));
        }

        //设置点击事件
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onButtonClick(mInstance, getPositiveResult());
                } else {
                    mInstance.dismiss();
                }
            }
        });

        return this;
    }

    /**
     * Lets subclasses hide or show a button after it was configured, for example while results are
     * on screen.
     */
    protected void setNegativeButtonVisibility(int visibility) {
        mNegativeButton.setVisibility(visibility);
    }

    protected void setPositiveButtonVisibility(int visibility) {
        mPositiveButton.setVisibility(visibility);
    }

    protected abstract int getContentLayoutID();

    /**
     * Both defaults return null; subclasses override them to pass data to the button listener.
     */
    protected Bundle getPositiveResult() {
        return null;
    }

    protected Bundle getNegativeResult() {
        return null;
    }
}
