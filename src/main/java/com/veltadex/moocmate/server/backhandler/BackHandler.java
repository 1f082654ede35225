/*
 * Receives a request's outcome: a typed success, a server error with code and details, or a
 * transport failure.
 */
package com.veltadex.moocmate.server.backhandler;

import com.veltadex.moocmate.core.net.model.ErrorData;

public interface BackHandler<T> {

    public void onRequestSuccess(T data);

    public void onRequestError(int errorCode, ErrorData errorData);

    public void onNetError(String error);

}
