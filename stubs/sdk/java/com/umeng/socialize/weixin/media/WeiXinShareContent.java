/*
 * Stand-in for the Umeng social SDK: what a WeChat share carries.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;

public class WeiXinShareContent implements UMediaObject {
    private UMImage mImage;
    private String mContent;
    private String mTargetUrl;

    public void setShareImage(UMImage image) {
        mImage = image;
    }

    public void setShareContent(String content) {
        mContent = content;
    }

    public void setTargetUrl(String url) {
        mTargetUrl = url;
    }
}
