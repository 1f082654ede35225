/*
 * Progress callbacks for a login or share flow, each carrying a user-facing message; onComplete
 * also carries the collected account info.
 */
package com.veltadex.moocmate.server.helper;

import com.veltadex.moocmate.model.AccountVerifyInfo;

public interface AccountDataCallback {
    public void onStart(String message);
    public void onComplete(AccountVerifyInfo data, String message);
    public void onFlying(String message);
    public void onCancel(String message);
    public void onError(String message);
}
