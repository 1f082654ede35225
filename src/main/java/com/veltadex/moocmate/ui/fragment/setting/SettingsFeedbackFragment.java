/*
 * Feedback screen: the send button runs sendFeedback, which trims the text, rejects blank input
 * with a toast and posts a FeedbackReq through UserServer. The button stays disabled while the
 * request is pending. A successful reply shows a thank-you toast and pops this fragment off the
 * back stack.
 */
package com.veltadex.moocmate.ui.fragment.setting;

import android.view.View;
import android.widget.EditText;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.request.FeedbackReq;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.fragment.BaseFragment;

/**
 * 意见反馈: sends the typed text to the server and returns to the settings on success.
 */
public class SettingsFeedbackFragment extends BaseFragment {

    private static final String TAG = "SettingsFeedbackFragment";

    private EditText contentEdit;
    private View sendBtn;

    @Override
    public Config getConfig() {
        return new Config.Builder().hasToolbar(true).build();
    }

    @Override
    protected String getTitle() {
        return "意见反馈";
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_settings_feedback;
    }

    @Override
    protected void init() {
        contentEdit = (EditText) findViewById(R.id.settings_feedback_content);
        sendBtn = findViewById(R.id.settings_feedback_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    final void sendFeedback() {
        // The text is trimmed before both the blank check and the request, so surrounding
        // whitespace is never sent.
        String content = contentEdit.getText().toString().trim();
        if (TextUtil.checkBlank(content)) {
            showShortToast("请输入反馈内容");
            return;
        }
        // Blocks repeat submits until the request returns.
        sendBtn.setEnabled(false);
        FeedbackReq req = new FeedbackReq();
        req.setContent(content);
        UserServer.getInstance().sendFeedback(req, new DefaultBackHandler<Object>() {
            @Override
            public void onResponse() {
                // Re-enabling lives in onResponse, apart from onRequestSuccess, which holds only
                // the success steps.
                sendBtn.setEnabled(true);
            }

            @Override
            public void onRequestSuccess(Object data) {
                super.onRequestSuccess(data);
                showShortToast("感谢您的反馈");
                // The reply may arrive after the fragment has been detached, so the activity is
                // checked before popping.
                if (mActivity != null) {
                    mActivity.getSupportFragmentManager().popBackStack();
                }
            }
        });
    }
}
