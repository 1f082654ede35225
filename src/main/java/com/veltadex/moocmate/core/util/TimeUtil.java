/*
 * Formats and parses times for display: it converts minutes to an hour label, parses and produces
 * ISO 8601 text, turns a post time into a relative Chinese label, and checks whether two chat
 * messages are far enough apart to show a time hint. The String form of getPostDisplayTime parses
 * through parseISO8601ToMills. Both forms then measure the day distance with getTimeFieldGap and
 * render the label with formatDate.
 */
package com.veltadex.moocmate.core.util;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * Five minutes in milliseconds.
     */
    public final static long CHAT_MSG_HINT_GAP = 300000L;

    public static String toHours(int minutes) {
        // Whole hours print without decimals and other values with one: 120 gives 2小时 and 90 gives
        // 1.5小时; the decimal separator follows the default locale.
        if(minutes % 60 == 0) {
            return (minutes / 60) + "小时";
        } else {
            return String.format(Locale.getDefault(), "%.1f小时", minutes / 60.0);
        }
    }

    protected String currentTime() {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        return format.format(date);
    }

    public static long parseISO8601ToMills(@NonNull String datetime) {
        long d = 0;
        try {
            // Only the first 19 characters, the date and time to the second, are kept, so
            // fractions and any zone suffix are ignored and the time is read in the device's
            // default zone. Any failure, including a string shorter than 19 characters, leaves 0.
            datetime = datetime.substring(0, 19);
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            d = sdf.parse(datetime).getTime();
        } catch (Exception e) {
        }
        return d;
    }

    public static long parseISO8601ToMillsWithoutZone(@NonNull String datetime) {
        long d = 0;
        try {
            datetime = datetime.substring(0, 19);
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            d = sdf.parse(datetime).getTime();
        } catch (Exception e) {
        }
        return d;
    }

    public static String getISO8601String(long mills) {
        Date date = new Date();
        date.setTime(mills);
        // Formats in the device's default zone, with the zone offset appended by the ZZZZZ pattern
        // letters.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
        return sdf.format(date);
    }

    public static String formatDate(Calendar calendar, String format) {
        // Fixed to the Chinese locale whatever the device language is.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        return sdf.format(calendar.getTime());
    }

    public static String getPostDisplayTime(String iso8601Time) {
        String timeInfo;

        // An unparsable string becomes 0, the epoch, which falls in another year and is shown as a
        // full date.
        long lastUpdatedTimeInMills = parseISO8601ToMills(iso8601Time);
        try {
            Calendar currentCalendar = Calendar.getInstance();
            Calendar lastUpdatedTimeCalendar = Calendar.getInstance();
            lastUpdatedTimeCalendar.setTimeInMillis(lastUpdatedTimeInMills);
            // The year check comes first, so a post from 31 December viewed on 1 January gets
            // yyyy.MM.dd rather than 昨天.
            if(currentCalendar.get(Calendar.YEAR) == lastUpdatedTimeCalendar.get(Calendar.YEAR)) {
                int dayGap = Math.abs(getTimeFieldGap(currentCalendar, lastUpdatedTimeCalendar, Calendar.DAY_OF_YEAR));
                if(dayGap == 0) {
                    timeInfo = "今天" + formatDate(lastUpdatedTimeCalendar, "HH:mm");
                } else if(dayGap == 1) {
                    timeInfo = "昨天" + formatDate(lastUpdatedTimeCalendar, "HH:mm");
                } else if (dayGap > 1 && dayGap < 5) {
                    timeInfo = dayGap + "天前";
                } else {
                    timeInfo = formatDate(lastUpdatedTimeCalendar, "MM月dd日");
                }
            } else {
                timeInfo  = formatDate(lastUpdatedTimeCalendar, "yyyy.MM.dd");
            }
        } catch (Exception e) {
            e.printStackTrace();
            timeInfo = "";
        }

        return timeInfo;
    }

    /**
     * Same labels as the String overload, for a time already in milliseconds.
     */
    public static String getPostDisplayTime(long lastUpdatedTimeInMills) {
        String timeInfo;

        try {
            Calendar currentCalendar = Calendar.getInstance();
            Calendar lastUpdatedTimeCalendar = Calendar.getInstance();
            lastUpdatedTimeCalendar.setTimeInMillis(lastUpdatedTimeInMills);
            if(currentCalendar.get(Calendar.YEAR) == lastUpdatedTimeCalendar.get(Calendar.YEAR)) {
                int dayGap = Math.abs(getTimeFieldGap(currentCalendar, lastUpdatedTimeCalendar, Calendar.DAY_OF_YEAR));
                if(dayGap == 0) {
                    timeInfo = "今天" + formatDate(lastUpdatedTimeCalendar, "HH:mm");
                } else if(dayGap == 1) {
                    timeInfo = "昨天" + formatDate(lastUpdatedTimeCalendar, "HH:mm");
                } else if (dayGap > 1 && dayGap < 5) {
                    timeInfo = dayGap + "天前";
                } else {
                    timeInfo = formatDate(lastUpdatedTimeCalendar, "MM月dd日");
                }
            } else {
                timeInfo  = formatDate(lastUpdatedTimeCalendar, "yyyy.MM.dd");
            }
        } catch (Exception e) {
            e.printStackTrace();
            timeInfo = "";
        }

        return timeInfo;
    }

    /**
     * 获取日期中数据段的差:如获取两个日期间的小时差
     *
     * @param mStartDate
     * @param mEndDate
     * @param field
     */
    public static int getTimeFieldGap(Calendar mStartDate, Calendar mEndDate,
                                      int field) {
        int gap = 0;

        // The clones keep the callers' Calendars untouched by the field resets below.
        Calendar c_mStartDate = (Calendar) mStartDate.clone();
        Calendar c_mEndDate = (Calendar) mEndDate.clone();

        switch (field) {

            case Calendar.DAY_OF_YEAR:
                //分、秒、毫秒清零，结束日期的小时也清零
                c_mStartDate.set(Calendar.MINUTE, 0);
                c_mStartDate.set(Calendar.SECOND, 0);
                c_mStartDate.set(Calendar.MILLISECOND, 0);

                // The start keeps its hour but the end moves to midnight, and the truncating
                // division then counts whole days. Start today 15:40 becomes 15:00 and end
                // yesterday 22:10 becomes yesterday 00:00; they are 39 hours apart, giving 1. An
                // end of today 08:00 gives 15 hours and so 0.
                c_mEndDate.set(Calendar.HOUR_OF_DAY, 0);
                c_mEndDate.set(Calendar.MINUTE, 0);
                c_mEndDate.set(Calendar.SECOND, 0);
                c_mEndDate.set(Calendar.MILLISECOND, 0);
                //计算后返回结果
                gap = (int) (Math.abs(c_mStartDate.getTimeInMillis()
                        - c_mEndDate.getTimeInMillis()) / (24 * 60 * 60 * 1000));
                break;

            default:
                // Other fields subtract raw values, start minus end, so the result can be negative
                // and ignores wrap across larger fields; hours 1 and 23 give -22.
                gap = c_mStartDate.get(field) - c_mEndDate.get(field);
                break;
        }

        return gap;
    }

    /** 发消息的时候控制两个消息之间的时间 */
    public static boolean isLongEnoughForChat(long before, long after) {
        // Strictly greater: a gap of exactly five minutes returns false, and an after earlier than
        // before always returns false.
        return CHAT_MSG_HINT_GAP < after - before;
    }


}
