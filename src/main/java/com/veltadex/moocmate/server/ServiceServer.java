/*
 * Asks the server for a hash key. getHashkey sends a POST to /hashkey with no parameters and
 * passes the ServiceItem reply, a status error or a network error unchanged to the caller's
 * BackHandler. One instance is created lazily through a holder class.
 */
package com.veltadex.moocmate.server;

import com.android.volley.Request;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.NetManager;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.model.ServiceItem;
import com.veltadex.moocmate.server.backhandler.BackHandler;

public class ServiceServer {

    private ServiceServer() {
    }

    public static ServiceServer getInstance() {
        return InstanceHolder.holder;
    }

    public void getHashkey(final BackHandler<ServiceItem> backHandler) {
        NetManager.getInstance().request(Request.Method.POST, "/hashkey", null, new DataListener<ServiceItem>() {
            @Override
            public void onRequestSuccess(ServiceItem data) {
                backHandler.onRequestSuccess(data);
            }

            @Override
            public void onRequestError(int status, ErrorData errorData) {
                backHandler.onRequestError(status, errorData);
            }

            @Override
            public void onNetError(String errorInfo) {
                backHandler.onNetError(errorInfo);
            }
        });
    }

    /**
     * Holder class is initialized on the first getInstance call, and JVM class initialization
     * creates the instance only once.
     */
    private static class InstanceHolder {
        public static ServiceServer holder = new ServiceServer();
    }
}
