package com.veltadex.moocmate.ui.fragment.setting;

import com.veltadex.moocmate.core.util.SPUtil;

public class SettingsSchoolFragment extends SettingsCommonEditFragment {

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected String getTitle() {
        return "学校";
    }

    @Override
    protected String getHint() {
        return null;
    }

    /**
     * If setEdulevel is never called, the value is saved under the bachelor key.
     */
    private int edulevel = 2;

    public void setEdulevel(int edulevel) {
        this.edulevel = edulevel;
    }

    private static final String TAG = "SettingsSchoolFragment";

    @Override
    protected void onSaveBtnClick(String value) {

        String key = null;

        // Levels 0 to 5 each pick their own storage key. Any other level leaves key null. Changing
        // a number here moves which stored school this screen edits.
        switch (edulevel) {
            case 2:
                key = "user_bachelor_college";
                break;
            case 1:
                key = "user_master_college";
                break;
            case 0:
                key = "user_doctor_college";
                break;
            case 3:
                key = "user_senior_middle_school";
                break;
            case 4:
                key = "user_junior_middle_school";
                break;
            case 5:
                key = "user_other_school";
                break;
            default:
                break;
        }

        SPUtil.getInstance().putString(key, value);
    }
}
