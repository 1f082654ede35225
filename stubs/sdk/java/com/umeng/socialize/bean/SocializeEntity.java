/*
 * Stand-in for the Umeng social SDK: the entity handed to a share listener. The app reads
 * nothing from it.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
