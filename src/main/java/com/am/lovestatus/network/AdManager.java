/*
 * Every public request method builds a Volley request whose listeners look up the AdListener by id
 * only when the result is delivered. send applies AppHelper's retry policy, queues through
 * ApplicationClass with the id, and turns a thrown exception into onError. Text requests use the
 * inner TextRequest, which supplies form params, a raw UTF-8 body and a priority; file requests
 * are an anonymous Request<byte[]> with caching off. The single instance and its listener map are
 * the only shared state.
 */
package com.am.lovestatus.network;

import android.content.Context;

import com.am.lovestatus.callback.AdListener;
import com.am.lovestatus.config.AppHelper;
import com.am.lovestatus.config.ApplicationClass;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's request client. Requests are queued through ApplicationClass with the retry policy of
 * AppHelper, and each answer or failure goes to the AdListener kept under the id of the context
 * that asked (its hashCode). A context that is itself an AdListener becomes one when it asks
 * through setContext; unregister stops delivery to it, also of answers still on the way.
 */
public class AdManager {

    /**
     * Created on the first getInstance call and held in this static field from then on.
     */
    private static AdManager instance;
    /**
     * The key is a context's hashCode, the same int callers pass as id; each key holds one
     * listener.
     */
    private final Map<Integer, AdListener> listeners = new HashMap<>();

    private AdManager() {

    }

    public static AdManager getInstance() {
        if (instance == null)
            instance = new AdManager();
        return instance;
    }

    public void setContext(Context context) {
        // The first registration for a key wins here, unlike register, which always replaces. A
        // context that is not an AdListener is ignored.
        if (context instanceof AdListener && !listeners.containsKey(context.hashCode()))
            listeners.put(context.hashCode(), (AdListener) context);
    }

    public void register(Context context, AdListener listener) {
        listeners.put(context.hashCode(), listener);
    }

    public void unregister(Context context) {
        // With the entry gone, deliver and errorListener find null and drop the result.
        listeners.remove(context.hashCode());
    }

    /**
     * A GET without params, otherwise a POST of the params as a form.
     */
    public void addRequest(int id, String url, Map<String, String> params, String key, Request.Priority priority) {
        // formRequest picks the method from params: null gives a GET, while any map, even an empty
        // one, gives a POST.
        send(id, formRequest(id, url, params, key, priority));
    }

    /**
     * Like addRequest, but the answer is never taken from the cache.
     */
    public void addTokenRequest(int id, String url, Map<String, String> params, String key, Request.Priority priority) {
        TextRequest request = formRequest(id, url, params, key, priority);
        // With caching off, Volley neither reads the answer from its cache nor stores it there.
        request.setShouldCache(false);
        send(id, request);
    }

    /**
     * POSTs params as the body; the answer comes under the tag as key, and a failure carries it as
     * request code.
     */
    public void sendRequest(int id, String url, String params, int tag) {
        // The params map is null, so getBody sends this string. A tag of 7 yields answers under
        // key "7" and failures with request code 7.
        send(id, new TextRequest(id, Request.Method.POST, url, null, params, String.valueOf(tag), tag, Request.Priority.NORMAL));
    }

    public void sendTaggedRequest(int id, String url, String params, int method, String tag) {
        // The caller picks the HTTP method; failures carry request code 0.
        send(id, new TextRequest(id, method, url, null, params, tag, 0, Request.Priority.NORMAL));
    }

    /**
     * Fetches the bytes at url; the answer is a byte[] under key.
     */
    public void addFileRequest(final int id, String url, final String key) {
        Request<byte[]> request = new Request<byte[]>(Request.Method.GET, url, errorListener(id, key, 0)) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // Hands back the raw body bytes with cache headers parsed from the response.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] response) {
                deliver(id, key, response);
            }
        };
        // The downloaded file is neither read from nor stored in Volley's cache.
        request.setShouldCache(false);
        send(id, request);
    }

    private TextRequest formRequest(int id, String url, Map<String, String> params, String key, Request.Priority priority) {
        // The body argument is null, so getBody falls back to Volley's form encoding of params.
        return new TextRequest(id, params == null ? Request.Method.GET : Request.Method.POST, url, params, null, key, 0, priority);
    }

    /**
     * Anything thrown while applying the retry policy or queueing goes to the listener of id
     * through onError and is not thrown to the caller.
     */
    private void send(int id, Request<?> request) {
        try {
            AppHelper.getInstance().applyRetryPolicy(request);
            ApplicationClass.getInstance().addToRequestQueue(request, id);
        } catch (Exception e) {
            AdListener listener = listeners.get(id);
            if (listener != null)
                listener.onError(e);
        }
    }

    private void deliver(int id, String key, Object result) {
        // The lookup happens at delivery time: a listener registered after the request was sent
        // still gets the answer, and one removed before it arrives does not.
        AdListener listener = listeners.get(id);
        if (listener != null)
            listener.onResponse(key, result);
    }

    /**
     * key and requestCode are captured so every failure reaches the listener with the values the
     * request was made with.
     */
    private Response.ErrorListener errorListener(final int id, final String key, final int requestCode) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AdListener listener = listeners.get(id);
                if (listener != null)
                    listener.onRequestError(key, error, requestCode);
            }
        };
    }

    /**
     * A non-static inner class, so its listeners can reach this AdManager's deliver and
     * errorListener.
     */
    private class TextRequest extends StringRequest {
        private final Map<String, String> params;
        private final String body;
        private final Request.Priority priority;

        TextRequest(final int id, int method, String url, Map<String, String> params, String body, final String key, int requestCode, Request.Priority priority) {
            super(method, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    deliver(id, key, response);
                }
            }, errorListener(id, key, requestCode));
            this.params = params;
            this.body = body;
            this.priority = priority;
        }

        @Override
        protected Map<String, String> getParams() {
            // Volley's default getBody form-encodes these params and yields no body when they are
            // null or empty.
            return params;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // A raw body takes precedence over params. getBodyContentType is not overridden, so
            // Volley's default form content type is sent with it.
            return body != null ? body.getBytes(Charset.forName("UTF-8")) : super.getBody();
        }

        @Override
        public Request.Priority getPriority() {
            // Volley takes queued requests with a higher priority first.
            return priority;
        }
    }
}
