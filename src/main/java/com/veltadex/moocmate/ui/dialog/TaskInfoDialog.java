/*
 * A confirmation dialog that shows a task's text and its deadline. The constructor fills the task
 * views inside mContentView and turns the deadline Calendar into an ISO 8601 string that
 * TaskServer colours. The two setters return the dialog itself, so button listeners can be chained
 * onto it.
 */
package com.veltadex.moocmate.ui.dialog;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.TimeUtil;
import com.veltadex.moocmate.server.TaskServer;

import java.util.Calendar;

public final class TaskInfoDialog extends BaseConfirmDialog {

    public TaskInfoDialog(Context activity, String content, Calendar deadline) {
        super(activity);
        LinearLayout contentView = (LinearLayout) mContentView;
        TextView taskContent = (TextView) contentView.findViewById(R.id.task_content);
        taskContent.setText(content);
        TextView taskDeadline = (TextView) contentView.findViewById(R.id.task_deadline);
        taskDeadline.setText(TaskServer.getColorizedDeadlineText(getContext(),
                TimeUtil.getISO8601String(deadline.getTimeInMillis())));
        // Puts in the negative button with no text, a colour resource of 0 and no listener.
        // setNegativeButton(listener) later passes the same null text and 0 colour, so only the
        // listener changes.
        setNegativeButton(null, 0, null);
    }

    @Override
    protected int getContentLayoutID() {
        return R.layout.dialog_content_task_info;
    }

    public final TaskInfoDialog setPositiveButton(OnButtonClickListener listener) {
        // The label and colour are fixed here, so callers supply only the listener.
        setPositiveButton("发布", R.color.color_24b0f0, listener);
        return this;
    }

    public final TaskInfoDialog setNegativeButton(OnButtonClickListener listener) {
        setNegativeButton(null, 0, listener);
        return this;
    }
}
