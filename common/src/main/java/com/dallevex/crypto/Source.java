package com.dallevex.crypto;

/**
 * Marks the channel a request came from: API, web or app.
 */
public enum Source {
    /**
     * Source from API.
     */
    API,

    /**
     * Source from Web.
     */
    WEB,

    /**
     * Source from App.
     */
    APP;
}
