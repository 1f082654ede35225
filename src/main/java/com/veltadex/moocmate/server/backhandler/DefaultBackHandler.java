/*
 * Base request handler whose callbacks each first call the empty onResponse hook. Server and
 * network errors then go to the shared ErrorHelper singleton.
 */
package com.veltadex.moocmate.server.backhandler;

import com.veltadex.moocmate.core.net.ErrorHelper;
import com.veltadex.moocmate.core.net.model.ErrorData;

public class DefaultBackHandler<T> implements BackHandler<T> {

    @Override
    public void onRequestSuccess(T data) {
        onResponse();
    }

    @Override
    public void onRequestError(int errorCode, ErrorData errorData) {
        onResponse();

        ErrorHelper.getInstance().handleError(errorData);
    }

    @Override
    public void onNetError(String error) {
        onResponse();

        ErrorHelper.getInstance().showErrorMessage(error);
    }

    /**
     * Override to run shared work once per response, whatever the outcome.
     */
    public void onResponse() {
    }
}
