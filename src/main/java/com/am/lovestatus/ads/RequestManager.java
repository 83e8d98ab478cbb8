/*
 * Gives screens one shared singleton for starting network calls. Every method first checks
 * connectivity, showing a toast when offline, and returns without doing anything if there is no
 * network. Otherwise it points the AdManager singleton at the caller's context and queues the
 * request there. It passes context.hashCode() and a string tag such as VIDEO_LIST, VIDEO_LIST2 or
 * TOKEN_VALIDATE, or an int tag.
 */
package com.am.lovestatus.ads;

import android.content.Context;

import com.android.volley.Request;
import com.am.lovestatus.R;
import com.am.lovestatus.config.AppHelper;
import com.am.lovestatus.network.AdManager;

import java.util.Map;

public class RequestManager {

    private AppHelper config;
    private static RequestManager instance;

    private RequestManager() {
        config = AppHelper.getInstance();
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static RequestManager getInstance() {
        if (instance == null)
            instance = new RequestManager();
        return instance;
    }

    public void fetchVideoList(Context context, String url) {
        if (config.checkNetworkConnection(context, true)) {
            // Only this method opens the progress dialog, and nothing in this class dismisses it.
            config.showProgressDialog(context, context.getString(R.string.please_wait));
            AdManager adManager = AdManager.getInstance();
            adManager.setContext(context);
            adManager.addRequest(context.hashCode(), url, null, "VIDEO_LIST", Request.Priority.HIGH);
        }
    }

    public void sendRequest(Context context, String url, String params, int tag) {
        if (config.checkNetworkConnection(context, true)) {
            AdManager adManager = AdManager.getInstance();
            adManager.setContext(context);
            // Unlike sendTaggedRequest, this passes no HTTP method and uses an int tag.
            adManager.sendRequest(context.hashCode(), url, params, tag );
        }
    }

    public void sendTaggedRequest(Context context, String url, String params, int method, String tag) {
        if (config.checkNetworkConnection(context, true)) {
            AdManager adManager = AdManager.getInstance();
            adManager.setContext(context);
            adManager.sendTaggedRequest(context.hashCode(), url, params, method, tag);
        }
    }

    public void postVideoList(Context context, String url, Map<String, String> params) {
        if (config.checkNetworkConnection(context, true)) {
            AdManager adManager = AdManager.getInstance();
            adManager.setContext(context);
            // Same path as fetchVideoList, with a body of form parameters, a separate tag and no
            // progress dialog.
            adManager.addRequest(context.hashCode(), url, params, "VIDEO_LIST2", Request.Priority.HIGH);
        }
    }

    public void validateToken(Context context, String url) {
        if (config.checkNetworkConnection(context, true)) {
            AdManager adManager = AdManager.getInstance();
            adManager.setContext(context);
            // Goes through AdManager's separate token request method.
            adManager.addTokenRequest(context.hashCode(), url, null, "TOKEN_VALIDATE", Request.Priority.HIGH);
        }
    }


}
