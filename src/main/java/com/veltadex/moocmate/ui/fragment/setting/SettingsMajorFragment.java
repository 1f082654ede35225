/*
 * Edits the user's major and saves it to SPUtil under a key chosen by education level, so each
 * level keeps its own major. Title, hint and the save callback come from
 * SettingsCommonEditFragment.
 */
package com.veltadex.moocmate.ui.fragment.setting;

import com.veltadex.moocmate.core.util.SPUtil;

public class SettingsMajorFragment extends SettingsCommonEditFragment {

    private static final String TAG = "SettingsMajorFragment";

    @Override
    public String getPageTag() {
        return TAG;
    }

    /**
     * Defaults to EDU_BACHELOR, so the bachelor key is used unless setEdulevel is called.
     */
    private int edulevel = SettingsPersonalInfoFragment.EDU_BACHELOR;

    /**
     * Must be called before saving to pick the level's key.
     */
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
        String key = null;
        // Maps the level to its preference key. For example, EDU_MASTER saves the value under
        // "user_master_major". A level that matches no case leaves key as null when it reaches
        // putString.
        switch (edulevel) {
            case SettingsPersonalInfoFragment.EDU_DOCTOR:
                key = "user_doctor_major";
                break;
            case SettingsPersonalInfoFragment.EDU_MASTER:
                key = "user_master_major";
                break;
            case SettingsPersonalInfoFragment.EDU_BACHELOR:
                key = "user_bachelor_major";
                break;
            case SettingsPersonalInfoFragment.EDU_SENIOR_MIDDLE:
                key = "user_senior_middle_major";
                break;
            case SettingsPersonalInfoFragment.EDU_JUNIOR_MIDDLE:
                key = "user_junior_middle_major";
                break;
            case SettingsPersonalInfoFragment.EDU_OTHER:
                key = "user_other_major";
                break;
        }
        SPUtil.getInstance().putString(key, value);
    }
}
