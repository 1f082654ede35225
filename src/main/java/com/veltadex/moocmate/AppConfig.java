/*
 * Caches two on/off settings and the app's package and channel names in static fields, so callers
 * read them without touching storage. init must run after SPUtil is initialised. Until then the
 * flags read false and the names read empty. The setters write to SPUtil before updating the
 * cached field, which keeps stored and cached values equal.
 */
package com.veltadex.moocmate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.veltadex.moocmate.core.util.SPUtil;

/**
 * App 后台动态相关配置
 * 
 */
public class AppConfig {

	/** 群聊提示声音 */
	private static boolean isChatGroupOn;
	/** 是否打开内部推送 */
	private static boolean isPushOn;

	/** product Flavor name */
	private static String mFlavorName = "";

	/** package name */
	private static String mPackageName = "";

	public static void init(Context ctx) {
		// A key that was never stored yields true, so both settings start switched on.
		isChatGroupOn = SPUtil.getInstance().getBoolean(
				"chat_group_remind", true);
		isPushOn = SPUtil.getInstance().getBoolean("setting_jpush", true);

		mPackageName = ctx.getPackageName();
		// The flavor name comes from the UMENG_CHANNEL meta-data entry in the app's own manifest.
		// If the lookup fails, the name keeps its previous value.
		try {
			ApplicationInfo appInfo = ctx.getPackageManager()
					.getApplicationInfo(ctx.getPackageName(),
							PackageManager.GET_META_DATA);
			mFlavorName = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	public static boolean isChatGroupOn() {
		return isChatGroupOn;
	}

	public static void chatGroupOn(boolean isOn) {
		SPUtil.getInstance().putBoolean("chat_group_remind", isOn);
		isChatGroupOn = isOn;
	}

	public static boolean isPushOn() {
		return isPushOn;
	}

	public static void pushOn(boolean isOn) {
		SPUtil.getInstance().putBoolean("setting_jpush", isOn);
		isPushOn = isOn;
	}

	public static String getFlavorName() {
		return mFlavorName;
	}

	public static String getPackageName() {
		return mPackageName;
	}

}
