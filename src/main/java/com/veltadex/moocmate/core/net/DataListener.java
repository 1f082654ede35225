/*
 * Base Volley listener that turns the envelope into typed callbacks. The constructor reads T from
 * the subclass's generic superclass, so it must be subclassed with a concrete type argument.
 * onResponse stores the response headers, parses data into T on success or into ErrorData on
 * failure, and reports any exception through onNetError. onErrorResponse maps each Volley error
 * type to a fixed message for onNetError.
 */
package com.veltadex.moocmate.core.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.GKLog;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Unpacks the envelope built by VeltadexJsonObjectRequest ({ok, status_code, headers, data}) and
 * routes it to onRequestSuccess, onRequestError or onNetError.
 */
public abstract class DataListener<T> extends VeltadexDataListener<T> {

    private static final String TAG = DataListener.class.getSimpleName();

    private static Gson gson = new Gson();

    private HashMap<String, String> mHeader;

    private Type typeOfT;

    public interface JsonKeys {
        static final String OK = "ok";
        static final String HEADERS = "headers";
        static final String DATA = "data";
        static final String STATUS_CODE = "status_code";
    }

    public HashMap<String, String> getHttpHeaders() {
        return mHeader;
    }

    public DataListener() {
        // For new DataListener<User>() {...} the superclass is DataListener<User>, so typeOfT is
        // User. A raw subclass leaves typeOfT null.
        Type superClass = getClass().getGenericSuperclass();
        if (superClass instanceof ParameterizedType) {
            typeOfT = ((ParameterizedType) superClass).getActualTypeArguments()[0];
            GKLog.i("typeOfT", typeOfT.toString());
        }
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        try {
            // Headers are stored before the ok branch, so getHttpHeaders reflects this response in
            // both onRequestSuccess and onRequestError. Before any response it returns null.
            mHeader = gson.fromJson(jsonObject.getString(JsonKeys.HEADERS), new TypeToken<HashMap<String, String>>() {}.getType());
            if (jsonObject.getBoolean(JsonKeys.OK)) {
                // The cast is unchecked; the object's real type is whatever Gson built from
                // typeOfT.
                onRequestSuccess((T) gson.fromJson(jsonObject.getString(JsonKeys.DATA), typeOfT));
            } else {
                onRequestError(jsonObject.getInt(JsonKeys.STATUS_CODE),
                        gson.fromJson(jsonObject.getString(JsonKeys.DATA), ErrorData.class));
            }
        } catch (Exception e) {
            // Missing keys, malformed JSON and exceptions thrown by the subclass's own
            // onRequestSuccess or onRequestError all end up here as onNetError with the exception
            // message.
            e.printStackTrace();
            onNetError(e.getMessage());
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Subclasses match their parent's branch, so a NoConnectionError, which extends
        // NetworkError, gets the network message. Any other VolleyError falls to the last branch.
        if (error instanceof AuthFailureError) {
            onNetError("认证失败");
        } else if (error instanceof ServerError) {
            onNetError("服务端错误");
        } else if (error instanceof TimeoutError) {
            onNetError("网络请求超时");
        } else if (error instanceof ParseError) {
            onNetError("服务端数据解析失败");
        } else if (error instanceof NetworkError) {
            onNetError("网络错误，请检查网络连接");
        } else {
            onNetError("未知错误");
        }
    }

    abstract public void onRequestSuccess(T data);

    abstract public void onRequestError(int statusCode, ErrorData errData);

    abstract public void onNetError(String message);

}
