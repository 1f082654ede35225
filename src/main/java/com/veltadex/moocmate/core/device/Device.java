/*
 * Snapshot of display metrics and build details, taken once from an Activity's default display
 * when the object is built. The values sit in public fields and toString prints them. A static
 * helper reads the app's version code separately.
 */
package com.veltadex.moocmate.core.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

public class Device {
	/** screen size */
	public int SCREENWIDTH;
	public int SCREENHEIGHT;
	/** screen dpi */
	public float SCREENDENSITY;
	public int SCREENDENSITYDPI;

	/** sdk version */
	public String SYSVERSION;

	/** device model */
	public String MODEL;

	/** Merchandiser's name */
	public String BRAND;

    public Device(Activity act) {

		DisplayMetrics dMetrics = new DisplayMetrics();
		// The width and height are the display's pixel size at construction time, so they do not
		// follow later rotation.
		act.getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        this.SCREENWIDTH = dMetrics.widthPixels;
        this.SCREENHEIGHT = dMetrics.heightPixels;
        this.SCREENDENSITY = dMetrics.density;
		this.SCREENDENSITYDPI = dMetrics.densityDpi;

		// The SDK level as a string, e.g. "19", rather than an int.
		this.SYSVERSION = Build.VERSION.SDK;
		this.MODEL = Build.MODEL;
		this.BRAND = Build.BRAND;
	}

    /**
     * @param context
     * @return Android app version code
     */
    public static int getAppVersionCode(Context context) {
        // Returns -1 when the package lookup fails.
        int versionCode = -1;
        PackageManager pm = context.getPackageManager();

        try {
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

	@Override
	public String toString() {
		return "Device [SCREENWIDTH=" + SCREENWIDTH + ", SCREENHEIGHT="
				+ SCREENHEIGHT + ", SCREENDENSITY=" + SCREENDENSITY
				+ ", SCREENDENSITYDPI=" + SCREENDENSITYDPI + ", SYSVERSION="
				+ SYSVERSION + ", MODEL=" + MODEL + ", BRAND=" + BRAND + "]";
	}

}
