/*
 * Holds a splash image reference with its online and offline dates as ISO 8601 strings, plus the
 * time it was fetched. isValid tells whether the current moment lies inside that window.
 */
package com.veltadex.moocmate.model;

import com.veltadex.moocmate.core.util.TimeUtil;

public class SplashImage {
    private String date_offline;
    private String date_online;
    private String image;
    /**
     * isValid does not consult this field; it is only stored and printed by toString.
     */
    private long fetchTime;

    @Override
    public String toString() {
        return "SplashImage{" +
                "date_offline='" + date_offline + '\'' +
                ", date_online='" + date_online + '\'' +
                ", image='" + image + '\'' +
                ", fetchTime=" + fetchTime +
                '}';
    }

    public long getFetchTime() {
        return fetchTime;
    }

    public void setFetchTime(long fetchTime) {
        this.fetchTime = fetchTime;
    }

    public String getDate_online() {
        return date_online;
    }

    public void setDate_online(String date_online) {
        this.date_online = date_online;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDate_offline() {
        return date_offline;
    }

    public void setDate_offline(String date_offline) {
        this.date_offline = date_offline;
    }

    public boolean isValid() {
        long timeOnline = TimeUtil.parseISO8601ToMills(date_online);
        long timeOffline = TimeUtil.parseISO8601ToMills(date_offline);
        // Both bounds are exclusive, so the image is valid only strictly after date_online and
        // strictly before date_offline. Each bound is compared in milliseconds against the clock,
        // which is read separately for each check.
        return System.currentTimeMillis() > timeOnline && System.currentTimeMillis() < timeOffline;
    }
}
