/*
 * Handles a confirm dialog's button by signing the current user back into the IM service for a
 * ChatFragment. It closes the dialog, shows a non-cancellable progress dialog, logs out, and logs
 * in again with UserServer's user.
 */
package com.veltadex.moocmate.ui.fragment.chat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.ErrorHelper;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.server.IMServer;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;

class ReloginButtonListener implements BaseConfirmDialog.OnButtonClickListener {
    
    /**
     * The fragment is kept only to reach its activity and to check isAdded in the login callbacks.
     */
    ReloginButtonListener(final ChatFragment fragment) {
        this.fragment = fragment;
    }
    
    /**
     * The bundle is not used. The progress dialog is dismissed only while the fragment is still
     * added, but error messages are shown either way.
     */
    public void onButtonClick(final Dialog dialog, final Bundle bundle) {
        dialog.dismiss();
        final ProgressDialog progressDialog = ProgressDialog.show(this.fragment.getActivity(), null, "正在登录");
        progressDialog.setCancelable(false);
        // Logout runs before login, so any current IM session is ended before the new login
        // starts.
        IMServer.getInstance().logout();
        IMServer.getInstance().login(UserServer.getInstance().getUser(), new DataListener<Object>() {
            @Override
            public void onRequestSuccess(final Object o) {
                if (fragment.isAdded()) {
                    progressDialog.dismiss();
                }
            }
            
            @Override
            public void onRequestError(final int code, final ErrorData errorData) {
                if (fragment.isAdded()) {
                    progressDialog.dismiss();
                }
                ErrorHelper.getInstance().handleError(errorData);
            }
            
            @Override
            public void onNetError(final String errorMessage) {
                if (fragment.isAdded()) {
                    progressDialog.dismiss();
                }
                ErrorHelper.getInstance().showErrorMessage(errorMessage);
            }
        });
    }
    
    final ChatFragment fragment;
}
