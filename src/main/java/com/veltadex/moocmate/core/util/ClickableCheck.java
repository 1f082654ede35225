/*
 * Throttles taps: checkClickable returns true, and records the time, only when over 1000 ms passed
 * since the last accepted call.
 */
package com.veltadex.moocmate.core.util;

public class ClickableCheck
{
	private static long lasttime = 0;
	private static final long delaytiem = 1000;

	public static boolean checkClickable()
	{
		long curtime = System.currentTimeMillis();
		if (curtime - lasttime > delaytiem)
		{
			lasttime = curtime;
			return true;
		}
		else
		{
			return false;
		}
	}
}
