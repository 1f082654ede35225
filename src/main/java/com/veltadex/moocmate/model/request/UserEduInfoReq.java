package com.veltadex.moocmate.model.request;

/**
 * Body for creating or changing an education record.
 */
public class UserEduInfoReq {
    private String degree;
    private String college;
    private String major;

    public String getDegree() {
        return degree;
    }

    public String getCollege() {
        return college;
    }

    public String getMajor() {
        return major;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public void setCollege(String college) {
        this.college = college;
    }

    public void setMajor(String major) {
        this.major = major;
    }
}
