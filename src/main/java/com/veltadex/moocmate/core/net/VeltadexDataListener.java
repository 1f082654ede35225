package com.veltadex.moocmate.core.net;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Help interactive with server response data.
 */
public abstract class VeltadexDataListener<T> implements Response.ErrorListener, Response.Listener<JSONObject> {

}
