/*
 * Static settings that choose the backend host and API version. getHost returns the system
 * property when it is set, else the host of DEBUG_CHANNEL when DEBUG is on, else the production
 * host. getAPIUrl joins a host, API_VERSION and a path.
 */
package com.veltadex.moocmate.core.net;

/**
 * Server environment and API version of the backend. The host can be set with the system
 * property "moocmate.api.host" (e.g. to reach a local server).
 */
public class Network {

    public static boolean DEBUG = false;

    public static final String[] DEBUG_CHANNELS = {"qa01", "qa02"};

    public static String DEBUG_CHANNEL = DEBUG_CHANNELS[0];

    public static final String[] API_VERSIONS = {"v1"};

    public static String API_VERSION = API_VERSIONS[0];

    public static String getHost() {
        return System.getProperty("moocmate.api.host", DEBUG
                ? "https://api." + DEBUG_CHANNEL + ".moocmate.example"
                : "https://api.moocmate.example");
    }

    /**
     * host + "/" + API version + url, e.g. https://api.moocmate.example/v1/room/public
     */
    public static String getAPIUrl(String host, String url) {
        // No separator goes before url, so url must start with "/".
        return host + "/" + API_VERSION + url;
    }
}
