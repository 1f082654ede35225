/*
 * Saves a school name from the shared edit screen into preferences, under a key picked by the
 * education level set on the fragment. The caller sets the level through setEdulevel before the
 * save button is pressed; if it never does, the bachelor key is used. No server request is made.
 */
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
        // No hint text is supplied for this screen.
        return null;
    }

    private int edulevel = SettingsPersonalInfoFragment.EDU_BACHELOR;

    /**
     * The level is read only in onSaveBtnClick, so a change here affects the next save and nothing
     * else.
     */
    public void setEdulevel(int edulevel) {
        this.edulevel = edulevel;
    }

    private static final String TAG = "SettingsSchoolFragment";

    @Override
    protected void onSaveBtnClick(String value) {

        String key = null;

        // Levels EDU_DOCTOR to EDU_OTHER each pick their own storage key. Any other level leaves key
        // null.
        switch (edulevel) {
            case SettingsPersonalInfoFragment.EDU_BACHELOR:
                key = "user_bachelor_college";
                break;
            case SettingsPersonalInfoFragment.EDU_MASTER:
                key = "user_master_college";
                break;
            case SettingsPersonalInfoFragment.EDU_DOCTOR:
                key = "user_doctor_college";
                break;
            case SettingsPersonalInfoFragment.EDU_SENIOR_MIDDLE:
                key = "user_senior_middle_school";
                break;
            case SettingsPersonalInfoFragment.EDU_JUNIOR_MIDDLE:
                key = "user_junior_middle_school";
                break;
            case SettingsPersonalInfoFragment.EDU_OTHER:
                key = "user_other_school";
                break;
            default:
                break;
        }

        // The value is stored as given, with no length or blank check.
        SPUtil.getInstance().putString(key, value);
    }
}
