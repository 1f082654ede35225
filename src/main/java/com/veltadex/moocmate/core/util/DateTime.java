/*
 * Holds a date and time as public fields, set from the current Calendar or from given values, with
 * month zero-based as in Calendar.
 */
package com.veltadex.moocmate.core.util;

import java.util.Calendar;
import java.util.Date;

/**
 * date and time
 * 
 */
public class DateTime
{
	public int year, month, day, hour, minute;

	public void setDate()
	{
		Calendar cal = Calendar.getInstance();

		setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	public void setDate(int year, int month, int day)
	{
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public void setTime()
	{
		Calendar cal = Calendar.getInstance();

		setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}

	public void setTime(int hour, int minute)
	{
		this.hour = hour;
		this.minute = minute;
	}

	/**
	 * differentiate between this date and today
	 * 
	 * @return days difference
	 */
	@SuppressWarnings("deprecation")
	public long diffDays()
	{
		Calendar cal = Calendar.getInstance();
		Date curDate = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		Date curVal = new Date(this.year - 1900, this.month, this.day);

		// Both dates are built at local midnight and reduced to whole days before subtracting, so
		// the result is positive for dates after today and negative for dates before.
		return curVal.getTime() / 1000 / 60 / 60 / 24 - curDate.getTime() / 1000 / 60 / 60 / 24;
	}

	@Override
	public String toString()
	{
		// Adds 1 to the zero-based month and zero-pads, so month 0, hour 9 and minute 5 print as
		// 01, 09 and 05; seconds are always :00.
		return year + "-" + (month + 1 < 10 ? "0" + (month + 1) : (month + 1)) + "-"
				+ (day < 10 ? "0" + day : day)
				+ " " + (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute) + ":00";
	}
}
