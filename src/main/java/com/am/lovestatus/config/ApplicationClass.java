package com.am.lovestatus.config;

import android.app.Activity;
import android.app.Application;

import com.a.a.m;
import com.a.a.n;
import com.a.a.u;

public class ApplicationClass extends Application {

    private static ApplicationClass instance;
    private static n requestQueue;
    private Activity currentActivity = null;

    /**
     * Set in onCreate, so this returns null before the application has been created.
     */
    public static synchronized ApplicationClass getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(m<T> req, Object tag) {
        req.b(tag);
        u.b("Adding request to queue: %s", req.e());
        getRequestQueue().a(req);
    }

    public n getRequestQueue() {
        // Built once from the application context, so the queue is not tied to any activity's
        // lifetime.
        if (requestQueue == null)
            requestQueue = com.a.a.a.m.a(getApplicationContext());
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // AppHelper must get this context before any screen-size, typeface or storage call.
        AppHelper.getInstance().init(this);
    }
}
