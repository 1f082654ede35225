package com.veltadex.moocmate.ui.fragment.setting;

import com.veltadex.moocmate.core.util.SPUtil;

/**
 * Edits the user's major and saves it under a preference key chosen by education level.
 */
public class SettingsMajorFragment extends SettingsCommonEditFragment {

    private static final String TAG = "SettingsMajorFragment";

    @Override
    public String getPageTag() {
        return TAG;
    }

    /**
     * Defaults to 2, so the bachelor key is used unless setEdulevel is called.
     */
    private int edulevel = 2;

    public void setEdulevel(int edulevel) {
        this.edulevel = edulevel;
    }

    @Override
    protected String getTitle() {
        return "专业";
    }

    @Override
    protected String getHint() {
        return null;
    }

    @Override
    protected void onSaveBtnClick(String value) {
        // A level outside 0–5 leaves key null, and that null is still passed to putString.
        String key = null;
        switch (edulevel) {
            case 0:
                key = "user_doctor_major";
                break;
            case 1:
                key = "user_master_major";
                break;
            case 2:
                key = "user_bachelor_major";
                break;
            case 3:
                key = "user_senior_middle_major";
                break;
            case 4:
                key = "user_junior_middle_major";
                break;
            case 5:
                key = "user_other_major";
                break;
        }
        SPUtil.getInstance().putString(key, value);
    }
}
