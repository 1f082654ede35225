/*
 * Education-record editor created through newInstance with a pos argument. init turns pos into
 * level, binds the buttons, shows the stored school and major through showLevel, and asks the
 * server for fresh records. The SPUtil values, keyed per level through
 * SettingsPersonalInfoFragment's key helpers, feed both the display and getEduId. Save and delete
 * go through UserServer and pop the back stack on success.
 */
package com.veltadex.moocmate.ui.fragment.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.request.UserEduInfoReq;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.dialog.SimpleListDialog;
import com.veltadex.moocmate.ui.fragment.BaseFragment;

/**
 * Edits one education record. pos is a level index of SettingsPersonalInfoFragment (EDU_DOCTOR to
 * EDU_OTHER) whose school and major are edited, or EDU_ADD, where the level is picked first. Save
 * creates or changes the record on the server; delete removes a record the server knows.
 */
public class SettingsEduInfoFragment extends BaseFragment {

    private static final String TAG = "SettingsEduInfoFragment";

    /**
     * Level being edited; -1 until one is picked on the add screen.
     */
    private int level = -1;

    private TextView levelText;
    private EditText schoolEdit;
    private EditText majorEdit;
    private View saveBtn;
    private View deleteBtn;

    /**
     * The index travels in the arguments bundle under "pos", which getTitle and init both read.
     * The fragment must therefore be built here rather than with the bare constructor.
     */
    public static SettingsEduInfoFragment newInstance(int pos) {
        SettingsEduInfoFragment fragment = new SettingsEduInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pos", pos);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Config getConfig() {
        return new Config.Builder().hasToolbar(true).build();
    }

    @Override
    protected String getTitle() {
        return getArguments().getInt("pos") == SettingsPersonalInfoFragment.EDU_ADD ? "添加教育经历" : "教育经历";
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_settings_eduinfo;
    }

    @Override
    protected void init() {
        levelText = (TextView) findViewById(R.id.settings_eduinfo_level);
        schoolEdit = (EditText) findViewById(R.id.settings_eduinfo_school);
        majorEdit = (EditText) findViewById(R.id.settings_eduinfo_major);
        saveBtn = findViewById(R.id.settings_eduinfo_save);
        deleteBtn = findViewById(R.id.settings_eduinfo_delete);

        int pos = getArguments().getInt("pos");
        // A pos from 0 up to but excluding EDU_ADD fixes the level. EDU_ADD or any other value
        // leaves level at -1 and makes the level text tappable.
        if (pos >= 0 && pos < SettingsPersonalInfoFragment.EDU_ADD) {
            level = pos;
        } else {
            // Only the add screen lets the level be chosen.
            levelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseLevel();
                }
            });
        }
        // Runs before the server reply, so the screen first shows what is already stored. With
        // level -1 it shows the choose prompt and hides delete.
        showLevel();

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });

        // Refreshes the stored records; blank fields are then filled from what the server holds.
        UserServer.getInstance().getEduInfo(new DefaultBackHandler<Object>() {
            @Override
            public void onRequestSuccess(Object data) {
                super.onRequestSuccess(data);
                // The reply can arrive after the fragment is detached, hence the isAdded check,
                // and with no level picked there is nothing to fill. Only empty fields are filled,
                // so typed text is kept. Delete is rechecked because the refresh may have stored
                // an id.
                if (isAdded() && level >= 0) {
                    if (schoolEdit.getText().length() == 0) {
                        schoolEdit.setText(SPUtil.getInstance().getString(SettingsPersonalInfoFragment.getEduCollegeKey(level)));
                    }
                    if (majorEdit.getText().length() == 0) {
                        majorEdit.setText(SPUtil.getInstance().getString(SettingsPersonalInfoFragment.getEduMajorKey(level)));
                    }
                    updateDeleteButton();
                }
            }
        });
    }

    private void chooseLevel() {
        // The dialog opens with the current level preselected, and -1 selects nothing. The picked
        // row, read from args under "position", becomes the new level.
        new SimpleListDialog(mActivity, SimpleListDialog.SelectMode.SINGLE_CHOICE,
                SettingsPersonalInfoFragment.getEdulevelString()).setSingleSelected(level).setOnItemClickListener(
                new BaseConfirmDialog.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(Dialog dialog, Bundle args) {
                        level = args.getInt("position");
                        // showLevel overwrites both edit boxes with the new level's stored school
                        // and major, so text typed under an earlier choice is replaced.
                        showLevel();
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Shows the level and the school and major stored for it.
     */
    final void showLevel() {
        if (level < 0) {
            levelText.setText("请选择学历");
            deleteBtn.setVisibility(View.GONE);
            return;
        }
        levelText.setText(SettingsPersonalInfoFragment.getEdulevelString(level));
        schoolEdit.setText(SPUtil.getInstance().getString(SettingsPersonalInfoFragment.getEduCollegeKey(level)));
        majorEdit.setText(SPUtil.getInstance().getString(SettingsPersonalInfoFragment.getEduMajorKey(level)));
        updateDeleteButton();
    }

    /**
     * Delete is offered only for a record with a server id (-1 means none).
     */
    final void updateDeleteButton() {
        // The id is read on each call rather than cached, since it can change after the server
        // refresh.
        deleteBtn.setVisibility(getEduId() == -1 ? View.GONE : View.VISIBLE);
    }

    private int getEduId() {
        // A level with no stored id reads as -1, which modifyEduInfo and the delete button treat
        // as a new record.
        return SPUtil.getInstance().getInt(SettingsPersonalInfoFragment.getEduIdKey(level), -1);
    }

    final void save() {
        if (level < 0) {
            showShortToast("请选择学历");
            return;
        }
        String school = schoolEdit.getText().toString().trim();
        // School is required after trimming. Major may be blank and is sent trimmed.
        if (TextUtil.checkBlank(school)) {
            showShortToast("请填写学校");
            return;
        }
        UserEduInfoReq req = new UserEduInfoReq();
        req.setDegree(SettingsPersonalInfoFragment.getEduLevelKey(level));
        req.setCollege(school);
        req.setMajor(majorEdit.getText().toString().trim());
        // The button stays disabled until onResponse re-enables it, so the record is not submitted
        // twice while a request is pending.
        saveBtn.setEnabled(false);
        // With no server id (-1) the record is created instead of changed.
        UserServer.getInstance().modifyEduInfo(req, getEduId(), new DefaultBackHandler<Object>() {
            @Override
            public void onResponse() {
                saveBtn.setEnabled(true);
            }

            @Override
            public void onRequestSuccess(Object data) {
                super.onRequestSuccess(data);
                goBack();
            }
        });
    }

    final void delete() {
        deleteBtn.setEnabled(false);
        // The record is named by its level key, not by the stored id. This is reached only while
        // the delete button is visible, that is, while getEduId is not -1.
        UserServer.getInstance().delEduInfo(SettingsPersonalInfoFragment.getEduLevelKey(level), new DefaultBackHandler<Object>() {
            @Override
            public void onResponse() {
                deleteBtn.setEnabled(true);
            }

            @Override
            public void onRequestSuccess(Object data) {
                super.onRequestSuccess(data);
                goBack();
            }
        });
    }

    private void goBack() {
        // Callbacks can arrive after the fragment has left its activity, and then there is no back
        // stack to pop.
        if (mActivity != null) {
            mActivity.getSupportFragmentManager().popBackStack();
        }
    }
}
