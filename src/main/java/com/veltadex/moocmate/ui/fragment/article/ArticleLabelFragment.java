/*
 * The page's whole state is the remark given to getInstance. init shows that remark's text and
 * label. save trims the edited label into the same remark, posts it through HandlerUtil and leaves
 * the page.
 */
package com.veltadex.moocmate.ui.fragment.article;

import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.model.ArticleRemark;
import com.veltadex.moocmate.ui.fragment.BaseFragment;

/**
 * Note editor for one highlighted range of an article. It shows the selected text and the current
 * label; save hands the remark with its new label to ArticleFragment (SEND_ARTICLE_LABLE on
 * FRAGMENT_ARTICLE), which stores it when it comes back to the front.
 */
public class ArticleLabelFragment extends BaseFragment {

    private static final String TAG = "ArticleLabelFragment";

    /**
     * Set only by getInstance; init reads it without a null check, so the fragment has to be
     * created through getInstance.
     */
    private ArticleRemark remark;
    private EditText labelEdit;

    public static ArticleLabelFragment getInstance(ArticleRemark remark) {
        ArticleLabelFragment fragment = new ArticleLabelFragment();
        fragment.remark = remark;
        return fragment;
    }

    @Override
    public Config getConfig() {
        return new Config.Builder().hasToolbar(true).build();
    }

    @Override
    protected String getTitle() {
        return "笔记";
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_article_label;
    }

    @Override
    protected void init() {
        ((TextView) findViewById(R.id.article_label_selected)).setText(remark.getSelectedText());
        labelEdit = (EditText) findViewById(R.id.article_label_edit);
        if (remark.getLabel() != null) {
            labelEdit.setText(remark.getLabel());
            // Puts the cursor after the existing label so typing continues it.
            labelEdit.setSelection(labelEdit.getText().length());
        }
        findViewById(R.id.article_label_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    final void save() {
        // An empty label keeps the highlight and removes only the label mark.
        remark.setLabel(labelEdit.getText().toString().trim());
        // The remark sent is the object passed in, changed in place, so any other holder of it
        // sees the new label too.
        Message msg = Message.obtain();
        msg.what = HandlerUtil.MessageCode.SEND_ARTICLE_LABLE;
        msg.obj = remark;
        HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.FRAGMENT_ARTICLE, msg);
        // Leaving at once brings the article page back, where the queued message is handled.
        onNavigateUp();
    }
}
