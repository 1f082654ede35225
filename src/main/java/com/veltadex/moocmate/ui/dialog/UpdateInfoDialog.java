/*
 * Shows an update prompt built on BaseConfirmDialog, filling a version line and a change
 * description into its content view. Its fluent button setters fix each button's label and colour,
 * then hand the listener to the base class.
 */
package com.veltadex.moocmate.ui.dialog;

import android.content.Context;
import android.widget.TextView;

import com.veltadex.moocmate.R;

public final class UpdateInfoDialog extends BaseConfirmDialog {

    public UpdateInfoDialog(Context context, String versionInfo,
                            String updateInfo) {
        // The base constructor runs first, and the lookups below expect its mContentView to hold
        // the version_info and update_info views.
        super(context);

        ((TextView) mContentView.findViewById(R.id.version_info))
                .setText(versionInfo);
        ((TextView) mContentView.findViewById(R.id.update_info))
                .setText(updateInfo);
    }

    public final UpdateInfoDialog setNegativeButton(OnButtonClickListener onButtonClickListener) {

        // The colour argument is 0 here, while the positive button uses color_24b0f0; the base
        // class decides what 0 means.
        super.setNegativeButton("取消", 0, onButtonClickListener);

        return this;
    }

    public final UpdateInfoDialog setPositiveButton(OnButtonClickListener onButtonClickListener) {

        super.setPositiveButton("更更更!", R.color.color_24b0f0, onButtonClickListener);

        return this;
    }

    @Override
    protected final int getContentLayoutID() {
        return R.layout.dialog_content_update_info;
    }
}
