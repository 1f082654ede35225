package com.veltadex.moocmate.model.request;

import com.veltadex.moocmate.model.Course;

import java.util.ArrayList;

/**
 * Body for creating a room (id 0) or editing one. background_color is "rrggbb"; tags are tag
 * names.
 */
public class RoomReq {
    private int id;
    private String name;
    private String icon;
    private String synopsis;
    private String category;
    private String background_color;
    private String plan;
    private int academy_course_id;
    private Course academy_course_info;
    private ArrayList<String> tags;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getBackground_color() {
        return background_color;
    }

    public void setBackground_color(String background_color) {
        this.background_color = background_color;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public int getAcademy_course_id() {
        return academy_course_id;
    }

    public void setAcademy_course_id(int academy_course_id) {
        this.academy_course_id = academy_course_id;
    }

    public Course getAcademy_course_info() {
        return academy_course_info;
    }

    public void setAcademy_course_info(Course academy_course_info) {
        this.academy_course_info = academy_course_info;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }
}
