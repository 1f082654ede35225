package com.veltadex.moocmate.model;

/**
 * One education record of a user. degree is one of doctor, master, bachelor, senior, junior or
 * other.
 */
public class UserEducation
{
    private int id;
    private String degree;
    private String college;
    private String major;

    public int getId() {
        return id;
    }

    public String getDegree() {
        return degree;
    }

    public String getCollege() {
        return college;
    }

    public String getMajor() {
        return major;
    }
}
