/*
 * The Application subclass that runs at process start. onCreate publishes the instance statically
 * and initialises AppHelper. It also owns one Volley RequestQueue, created on first use and shared
 * by every request, which addToRequestQueue tags so they can be cancelled as a group.
 */
package com.am.lovestatus.config;

import android.app.Activity;
import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

public class ApplicationClass extends Application {

    private static ApplicationClass instance;
    private static RequestQueue requestQueue;
    private Activity currentActivity = null;

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized ApplicationClass getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req, Object tag) {
        req.setTag(tag);
        VolleyLog.d("Adding request to queue: %s", req.getUrl());
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppHelper.getInstance().init(this);
    }
}
