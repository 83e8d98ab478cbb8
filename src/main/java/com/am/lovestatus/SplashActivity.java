/*
 * Shows a splash screen, optionally validates a token with the server, stores the outcome as
 * AppHelper's token-replace flag, and then opens MainActivity after a delay. proceed chooses
 * between validating and waiting. The AdListener callbacks and the inner SplashDelayTask then
 * finish the job by sleeping off the main thread and starting MainActivity from onPostExecute.
 */
package com.am.lovestatus;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.am.lovestatus.config.AppHelper;
import com.am.lovestatus.ads.RequestManager;
import com.am.lovestatus.callback.AdListener;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements AdListener {
    /**
     * Each SplashDelayTask constructor overwrites this field, so the sleep length is whatever the
     * most recently built task set.
     */
    private long delayMillis = 3000;

    @Override
    public void onError(Exception exception) {
        // Any failure records the flag as false and still moves on after 1000 ms.
        AppHelper.getInstance().setTokenReplace(this, false);
        new SplashDelayTask(1000).execute();
    }

    @Override
    public void onRequestError(String key, VolleyError error, int requestCode) {
        AppHelper.getInstance().setTokenReplace(this, false);
        new SplashDelayTask(1000).execute();
    }

    @Override
    public void onResponse(String key, Object result) {

        // Only the TOKEN_VALIDATE reply advances; a reply with any other key leaves the splash
        // waiting.
        if (key.equals("TOKEN_VALIDATE")) {
            try {
                JSONObject jsonObject = new JSONObject((String) result);
                // A missing or non-boolean "status" throws; the error is logged and the flag keeps
                // its previous value.
                boolean isTokenValid = jsonObject.getBoolean("status");
                AppHelper.getInstance().setTokenReplace(this, isTokenValid);
                new SplashDelayTask(1000).execute();
            } catch (Exception e) {
                AppHelper.getInstance().logError(e);
                new SplashDelayTask(1000).execute();
            }
        }
    }

    public void proceed() {
        // Validation runs only when online and the flag is not already true; otherwise the screen
        // waits 3000 ms and continues.
        if (AppHelper.getInstance().checkNetworkConnection(this, false) && !AppHelper.getInstance().isTokenReplace(this)) {
            RequestManager.getInstance().validateToken(this, AppHelper.getInstance().getCategoryListUrl());
        } else {
            new SplashDelayTask(3000).execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        proceed();
    }

    public class SplashDelayTask extends AsyncTask<Void, Void, Void> {
        SplashDelayTask(long delay) {
            delayMillis = delay;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // an interrupted wait simply ends the delay early
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(i);
                // finish() takes the splash off the back stack, so Back from MainActivity does not
                // return to it.
                finish();
            } catch (Exception e) {
                AppHelper.getInstance().logError(e);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
