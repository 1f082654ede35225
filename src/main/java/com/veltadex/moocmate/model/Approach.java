package com.veltadex.moocmate.model;

/**
 * Holds one third-party account record; AuthorMeta keeps one each for veltadex, weibo and weixin.
 */
public class Approach
{
    private String approach;

    private String identity;

    // getter & setter

    public String getApproach() {
        return approach;
    }

    public void setApproach(String approach) {
        this.approach = approach;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }
}
