/*
 * Stand-in for the Umeng social SDK: a platform's single sign-on handler. The stand-in signs in
 * without starting the platform's app, so there is no activity result to finish.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {

    public abstract int getRequestCode();

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
