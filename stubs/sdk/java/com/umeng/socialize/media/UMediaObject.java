/*
 * Stand-in for the Umeng social SDK: anything a share can carry (an image, WeChat content).
 */
package com.umeng.socialize.media;

public interface UMediaObject {
}
