/*
 * Wraps one app-wide SharedPreferences file behind a lazily created singleton, with typed put and
 * get helpers keyed by the string constants in KEYS. init must run with a Context before anything
 * is stored. Until then every put is silently dropped, every get returns its default (0, false or
 * null for the one-argument forms) and getSharedPreferences returns null. All writes go through
 * one shared Editor and each one commits synchronously, so a value is on disk when the put
 * returns.
 */
package com.veltadex.moocmate.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
    public static final String TAG = SPUtil.class.getSimpleName();

    /**
     * Preference key names; the string values are what is stored on disk, so changing a value
     * leaves data saved under the old name unreachable.
     */
    public interface KEYS {
        String USER_ID = "user_id";
        String USER_GENDER = "user_gender";
        String USER_AVATAR = "user_avatar";
        String USER_NICKNAME = "user_nickname";
        String ACCESS_TOKEN = "access_token";
        String REFRESH_TOKEN = "refresh_token";
        String APIDOMAIN = "apidomain";
        String NOTICE_LIST = "NOTICE_LIST";
        String CURRENT_VERSIONCODE = "current_versioncode";
        String HASFIRSTSTART = "isfirststart";

        String MIN_VERSIONCODE = "min_versioncode";
        String MIN_VERSIONCODE_REASON = "min_versioncode_reason";

        String SCROLL_TOP_HINT = "scroll_top_hint";

        String PROTOCOL = "PROTOCOL";

        String USER_GUIDE_GOTO_POST_SHOWN = "user_guide_goto_post";

        String EDU_JUNIOR_MIDDLE_ID = "user_junior_middle_id";
        String EDU_JUNIOR_MIDDLE_SCHOOL = "user_junior_middle_school";
        String EDU_JUNIOR_MIDDLE_MAJOR = "user_junior_middle_major";

        String EDU_SENIOR_MIDDLE_ID = "user_senior_middle_id";
        String EDU_SENIOR_MIDDLE_SCHOOL = "user_senior_middle_school";
        String EDU_SENIOR_MIDDLE_MAJOR = "user_senior_middle_major";

        String EDU_OTHER_ID = "user_other_id";
        String EDU_OTHER_SCHOOL = "user_other_school";
        String EDU_OTHER_MAJOR = "user_other_major";

        String EDU_BACHELOR_ID = "user_bachelor_id";
        String EDU_BACHELOR_COLLEGE = "user_bachelor_college";
        String EDU_BACHELOR_MAJOR = "user_bachelor_major";

        String EDU_MASTER_ID = "user_master_id";
        String EDU_MASTER_COLLEGE = "user_master_college";
        String EDU_MASTER_MAJOR = "user_master_major";

        String EDU_DOCTOR_ID = "user_doctor_id";
        String EDU_DOCTOR_COLLEGE = "user_doctor_college";
        String EDU_DOCTOR_MAJOR = "user_doctor_major";

        String JPUSH_NOTIFY = "setting_jpush";

        String KEYBOARD_HEIGHT = "keyboard_height";

        String CHAT_GROUP_REMIND = "chat_group_remind";
    }

    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this class, and
     * class initialization is thread-safe, so no locking is needed.
     */
    private static class InstanceHolder {
        public static SPUtil holder = new SPUtil();
    }

    public static SPUtil getInstance() {
        return InstanceHolder.holder;
    }

    private SharedPreferences.Editor editor;
    private SharedPreferences spf;
    /**
     * Guards every accessor; spf and editor stay null until init sets them, and this flag is what
     * keeps the methods from dereferencing them.
     */
    private boolean isInit = false;

    private SPUtil() {
    }

    /**
     * The lint suppression is needed because edit() is called here but committed only later, in
     * the put and remove methods that reuse this one Editor.
     */
    @SuppressLint("CommitPrefEdits")
    public void init(Context context) {
        // Calling init again reopens the same private file and replaces the editor, so repeated
        // calls are harmless.
        spf = context.getSharedPreferences("moocmate_sp",
                Context.MODE_PRIVATE);
        editor = spf.edit();
        isInit = true;
    }

    public SharedPreferences getSharedPreferences() {
        return spf;
    }

    public void putString(String key, String value) {
        if (isInit) {
            editor.putString(key, value);
            // commit writes synchronously on the calling thread and its boolean result is ignored,
            // so a failed write is not reported to the caller.
            editor.commit();
        }
    }

    public String getString(String key, String defaultValue) {
        if (isInit) {
            return spf.getString(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * A missing key and a call before init both yield null.
     */
    public String getString(String key) {
        if (isInit) {
            return spf.getString(key, null);
        } else {
            return null;
        }
    }

    public void putInt(String key, int value) {
        if (isInit) {
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public void putFloat(String key, float value) {
        if (isInit) {
            editor.putFloat(key, value);
            editor.commit();
        }
    }

    public float getFloat(String key, float defaultValue) {
        if (isInit) {
            return spf.getFloat(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public int getInt(String key, int defaultValue) {
        if (isInit) {
            return spf.getInt(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * A stored 0 and a missing key look the same here; the two-argument form tells them apart.
     */
    public int getInt(String key) {
        if (isInit) {
            return spf.getInt(key, 0);
        } else {
            return 0;
        }
    }

    public void putLong(String key, long value) {
        if (isInit) {
            editor.putLong(key, value);
            editor.commit();
        }
    }

    public long getLong(String key, long defaultValue) {
        if (isInit) {
            return spf.getLong(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public long getLong(String key) {
        if (isInit) {
            return spf.getLong(key, 0);
        } else {
            return 0;
        }
    }

    public void putBoolean(String key, boolean value) {
        if (isInit) {
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    public boolean getBoolean(String key) {
        if (isInit) {
            return spf.getBoolean(key, false);
        } else {
            return false;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (isInit) {
            return spf.getBoolean(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public void remove(String key) {
        if (isInit) {
            // remove returns the same Editor, so the chained commit writes this removal at once,
            // like the puts.
            editor.remove(key).commit();
        }
    }


    public void clearLoginInfo() {
    }

}
