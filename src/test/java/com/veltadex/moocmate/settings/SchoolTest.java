/*
 * Robolectric tests for the school and major settings screens and the bundled college database.
 * The first test opens SettingsSchoolFragment and SettingsMajorFragment directly, types into their
 * shared edit field and reads the saved value back from SPUtil under the key for the level. The
 * second looks names up through DatabaseManager, including after closing it.
 */
package com.veltadex.moocmate.settings;

import android.app.Activity;
import android.widget.EditText;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.ui.database.DatabaseManager;
import com.veltadex.moocmate.ui.fragment.setting.SettingsMajorFragment;
import com.veltadex.moocmate.ui.fragment.setting.SettingsSchoolFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SchoolTest {

    /** J36: nothing opens these screens; opened, they store the school and major of a level. */
    @Test
    public void schoolAndMajorScreensStoreTheirLevelsValues() throws Exception {
        Activity main = Screens.main("bob");
        SettingsSchoolFragment school = new SettingsSchoolFragment();
        // Level 1 routes the school to the "user_master_college" key.
        school.setEdulevel(1);
        school.showMe();
        AppHost.run(500);
        ((EditText) main.findViewById(R.id.settings_common_edit_text)).setText("南京大学");
        Screens.click(main, R.id.settings_common_edit_save);
        assertEquals("南京大学", SPUtil.getInstance().getString("user_master_college"));

        // With no level set, the major fragment stores under "user_bachelor_major".
        new SettingsMajorFragment().showMe();
        AppHost.run(500);
        ((EditText) main.findViewById(R.id.settings_common_edit_text)).setText("物理学");
        Screens.click(main, R.id.settings_common_edit_save);
        assertEquals("物理学", SPUtil.getInstance().getString("user_bachelor_major"));
    }

    /** J36: the bundled college database is copied from assets and searched by part of a name, also after a close. */
    @Test
    public void collegeNamesAreLookedUpInTheBundledDatabase() throws Exception {
        Activity main = Screens.main("bob");
        DatabaseManager colleges = DatabaseManager.getInstance(main);
        // A partial name matches every college containing it, here two, in this order.
        assertEquals(Arrays.asList("北京大学", "北京师范大学"), colleges.queryInfo("北京"));
        // No match gives an empty list rather than null.
        assertEquals(0, colleges.queryInfo("剑桥").size());
        // Closed, the database opens again for the next one to fetch it.
        colleges.closeDatabase();
        assertEquals(Arrays.asList("北京大学"), DatabaseManager.getInstance(main).queryInfo("北京大学"));
    }
}
