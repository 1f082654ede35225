/*
 * Holds the app's folder layout under MOOCMate/ on external storage and a lazily created Device.
 * initPaths creates each folder that is missing. initDevice must be called with an Activity before
 * getDevice returns anything but null, and later calls keep the first Device.
 */
package com.veltadex.moocmate.core.device;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

/**
 * 手机硬件相关
 * 
 */
public class DeviceControl {
	/**
	 * Every path ends with a slash so file names can be appended directly, and each is built once
	 * when the class loads.
	 */
	public static final String APP_ROOT = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/MOOCMate/";
	/** 临时文件夹 */
	public static final String FOLDER_NAME_TEMP = APP_ROOT + "temp/";
	/** 缓存文件夹 */
	public static final String FOLDER_NAME_CACHE = APP_ROOT + "cache/";
	public static final String FOLDER_NAME_IMAGE = APP_ROOT + "image/";
	public static final String FOLDER_NAME_QRCODE = APP_ROOT + "QRCode/";
	/**
	 * Parents come before children, although mkdirs would create missing parents anyway.
	 */
	private static final String PATHS[] = { APP_ROOT, FOLDER_NAME_TEMP,
			FOLDER_NAME_CACHE, FOLDER_NAME_IMAGE, FOLDER_NAME_QRCODE };
	private Device mDevice;

	private static class InstanceHolder {
		public static DeviceControl holder = new DeviceControl();
	}

	private DeviceControl() {
	}

	public static DeviceControl getInstance() {
		return InstanceHolder.holder;
	}

	public void initPaths() {
		for (int i = 0; i < PATHS.length; i++) {
			File path = new File(PATHS[i]);

			if (!path.exists()) {
				path.mkdirs();
			}
		}
	}

	public void initDevice(Activity act) {
		if (null == mDevice) {
			mDevice = new Device(act);
		}
	}

	public Device getDevice() {
		return mDevice;
	}

}
