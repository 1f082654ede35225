/*
 * A deserialised carousel: a list of Slid entries, each with an id, an image and a target uri.
 */
package com.veltadex.moocmate.model;

import java.util.List;

/**
 * The slides of a named carousel (banner). A slide's uri is "/room/N" or "/room/N/post/M".
 */
public class Carousels
{
    /**
     * Never initialised here, so this is null when the reply has no slides.
     */
    private List<Slid> slides;

    public List<Slid> getSlides() {
        return slides;
    }

    public static class Slid
    {
        private int id;
        private String image;
        private String uri;

        public int getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public String getUri() {
            return uri;
        }
    }
}
