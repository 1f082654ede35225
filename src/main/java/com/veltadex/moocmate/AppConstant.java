/*
 * Shared static flags, plus packageName, which MoocMate fills in at startup.
 */
package com.veltadex.moocmate;

public class AppConstant {

	public static final boolean getConfig = false;

	public static boolean isOrderPage = false;

	public static String packageName;

}
