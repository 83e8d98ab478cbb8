/*
 * Screens implement this to get results from AdManager, which looks them up by request id.
 */
package com.am.lovestatus.callback;

import com.android.volley.VolleyError;

/**
 * Receives what network.AdManager does for a screen: each answer under the request's key, each
 * failed request, and onError for what fails in the client's own work.
 */
public interface AdListener {

    void onError(Exception exception);

    /**
     * requestCode is 0 except for AdManager.sendRequest, which passes its tag.
     */
    void onRequestError(String key, VolleyError error, int requestCode);

    void onResponse(String key, Object result);
}
