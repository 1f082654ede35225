/*
 * Shared one-line edit screen: init binds the edit box and save button from
 * fragment_settings_common_edit, shows the subclass's hint, and ties the button's enabled state to
 * the text through a TextWatcher. Subclasses supply getHint and onSaveBtnClick. They may read or
 * prefill editText and sendBtn, which are set only once init has run.
 */
package com.veltadex.moocmate.ui.fragment.setting;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.ui.fragment.BaseFragment;

/**
 * One-line edit screen shared by the nickname, school and major settings: a toolbar with the
 * subclass's title, an edit box with its hint and a save button. The save button is enabled only
 * while the text is not blank; a click hands the text to onSaveBtnClick.
 */
public abstract class SettingsCommonEditFragment extends BaseFragment {

    protected EditText editText;
    protected View sendBtn;

    /**
     * Hint of the edit box; null shows none.
     */
    protected abstract String getHint();

    /**
     * Called with the current text when the save button is clicked.
     */
    protected abstract void onSaveBtnClick(String value);

    @Override
    public Config getConfig() {
        return new Config.Builder().hasToolbar(true).build();
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_settings_common_edit;
    }

    @Override
    protected void init() {
        editText = (EditText) findViewById(R.id.settings_common_edit_text);
        sendBtn = findViewById(R.id.settings_common_edit_save);
        editText.setHint(getHint());
        // Starts disabled because the watcher reacts only to later changes. Text already in the
        // box when init runs does not enable the button until it is edited.
        sendBtn.setEnabled(false);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                sendBtn.setEnabled(!TextUtil.checkBlank(s.toString()));
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text is passed untrimmed, so any trimming is up to onSaveBtnClick.
                onSaveBtnClick(editText.getText().toString());
            }
        });
    }
}
