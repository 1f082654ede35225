/*
 * A course bean that can go through Java serialization, for example into a Bundle.
 */
package com.veltadex.moocmate.model;

import java.io.Serializable;

/**
 * A course of the academy site, found by the course search and attached to a room.
 */
public class Course implements Serializable
{
    /**
     * Stays 0 when the server sends no id; isValid treats 0 and negative ids as no course.
     */
    private int id;
    private String name;
    private String chinese_name;
    private String icon;
    private String school;
    private String url;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getChinese_name() {
        return chinese_name;
    }

    public String getIcon() {
        return icon;
    }

    public String getSchool() {
        return school;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A course without a server id (e.g. an empty object in a room) counts as none.
     */
    public boolean isValid() {
        return id > 0;
    }
}
