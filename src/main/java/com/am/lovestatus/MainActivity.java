/*
 * Runs the home screen: a navigation drawer with rate, share and more-apps entries, a banner ad,
 * an interstitial ad, and two buttons that open VideoListActivity with either the fetched video
 * list or the paths of saved files. onCreate builds the drawer, then calls initViews, setListeners
 * and loadVideos in that order, because the listeners need the buttons and interstitial that
 * initViews creates. Network replies arrive through the AdListener callbacks, which fill the
 * shared videos list. The clicked button's id is stored in preferences so that openSelectedList
 * can read it back after an interstitial closes.
 */
package com.am.lovestatus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.VolleyError;
import com.am.lovestatus.config.AppHelper;
import com.am.lovestatus.config.ServerUrls;
import com.am.lovestatus.ads.RequestManager;
import com.am.lovestatus.callback.AdListener;
import com.am.lovestatus.model.Video;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, AdListener {

    /**
     * AppHelper singleton assigned in initViews; loadVideos and the callbacks use it, so it must
     * be set before any request is made.
     */
    private AppHelper config;
    private AppCompatButton watchButton, savedButton;
    private InterstitialAd interstitialAd;
    /**
     * Prefix to which getPackageName() is appended to build the store page address for the rate
     * entry.
     */
    private String storeUrl = "https://play.google.com/store/apps/details?id=";
    /**
     * Video models parsed from list responses; they accumulate across responses and are handed as
     * a whole to VideoListActivity.
     */
    private ArrayList<Object> videos = new ArrayList<>();
    /**
     * Absolute paths of the files in the header directory, rebuilt by refreshSavedFiles.
     */
    private ArrayList<String> files = new ArrayList<>();

    @Override
    public void onError(Exception exception) {
        config.dismissProgressDialog();

        // When the device is online, a failed request stores API version 1, so the next loadVideos
        // takes the fetchVideoList branch instead of postVideoList.
        if (config.checkNetworkConnection(this, false))
            AppHelper.getInstance().saveApiVersion(this, 1);
    }

    @Override
    public void onRequestError(String key, VolleyError error, int requestCode) {
        // Same handling as onError: hide the dialog and, if online, fall back to API version 1.
        config.dismissProgressDialog();

        if (config.checkNetworkConnection(this, false))
            AppHelper.getInstance().saveApiVersion(this, 1);
    }

    @Override
    public void onResponse(String key, Object result) {
        try {
            config.dismissProgressDialog();

            Gson gson = new Gson();
            // The result must be a JSON array string; a malformed body goes to the outer catch and
            // leaves the list unchanged.
            JSONArray jsonArray = new JSONArray((String) result);

            if (key.equals("VIDEO_LIST") || key.equals("VIDEO_LIST2")) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        Type type = new TypeToken<Video>() {
                        }.getType();
                        // Each element is parsed separately, so one malformed entry is logged and
                        // skipped while the rest are still added; the list is never cleared first,
                        // so repeated responses append.
                        Video model = gson.fromJson(String.valueOf((JSONObject) jsonArray.get(i)), type);
                        if (model != null)
                            videos.add(model);
                    } catch (Exception e) {
                        AppHelper.getInstance().logError(e);
                    }
                }
            }

        } catch (Exception e) {
            AppHelper.getInstance().logError(e);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_rate) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(storeUrl + getPackageName()));
            startActivity(intent);
        } else if (id == R.id.nav_share) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String shareText = "\nGet the best " + getString(R.string.app_name) + " from below link:\nhttps://play.google.com/store/apps/details?id=" + getPackageName();
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(shareIntent, "share_using"));
        } else if (id == R.id.nav_more_apps) {
            // If no app handles the market link, ActivityNotFoundException is caught and the web
            // link is opened instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_link))));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_web_link))));
            }
        }

        // The drawer closes after any item, including ids that match no branch, and returning true
        // marks the item as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void saveSelectedButton(int buttonId) {
        // Stores the view id under "position" in the app-named preference file;
        // VideoListActivity.savePosition writes the same key in the same file.
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        editor.putInt("position", buttonId);
        editor.apply();
    }

    public int getSelectedButton() {
        SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        // Defaults to 1 when nothing is stored; a value that matches neither button id makes
        // openSelectedList open nothing.
        return preferences.getInt("position", 1);
    }

    public void initViews() {
        overridePendingTransition(R.anim.slid_in_right, R.anim.slid_out_left);

        config = AppHelper.getInstance();
        watchButton = findViewById(R.id.btnWatchVideos);
        savedButton = findViewById(R.id.btnSavedVideos);
        watchButton.setTypeface(config.getTypeface());
        savedButton.setTypeface(config.getTypeface());

        // The banner is loaded only when online and is hidden otherwise, while the interstitial is
        // configured and requested either way.
        AdView mAdView = findViewById(R.id.adView);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AppHelper.getInstance().getInterstitialAdUnitId(this));

        if (AppHelper.getInstance().checkNetworkConnection(this, false)) {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(getString(R.string.test_device_id)).build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }

        loadAd();
    }

    public void setListeners() {
        watchButton.setOnClickListener(this);
        savedButton.setOnClickListener(this);

        // After the interstitial is closed, preload the next one and continue to the chosen list
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                loadAd();
                openSelectedList();
            }
        });
    }

    public void loadVideos() {
        // API version 1 fetches the love-status endpoint; any other version posts the category
        // parameters to the videos endpoint. Replies come back through onResponse.
        if (config.getApiVersion(this) == 1)
            RequestManager.getInstance().fetchVideoList(this, ServerUrls.Endpoints.getLoveStatusUrl());
        else
            RequestManager.getInstance().postVideoList(this, ServerUrls.Endpoints.getVideosUrl(), config.getCategoryParams());

        // The saved-file scan does not wait for the video request to finish.
        refreshSavedFiles();
    }

    public void refreshSavedFiles() {
        try {
            // listFiles() returns null when the path is not a readable directory; the resulting
            // exception is logged and the button keeps its state. An empty folder empties the list.
            files.clear();
            if (config.getHeaderDirectory().listFiles().length > 0) {
                Collection<File> fileCollection = Arrays.asList(config.getHeaderDirectory().listFiles());

                for (File file : fileCollection)
                    files.add(file.getAbsolutePath());
            }
            if (files.size() > 0)
                savedButton.setVisibility(View.VISIBLE);
            else
                savedButton.setVisibility(View.GONE);
        } catch (Exception e) {
            AppHelper.getInstance().logError(e);
        }
    }

    public void loadAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 101 is used only for the watch list. VideoListActivity sets RESULT_OK on
        // back, so returning from it rescans saved files and updates the saved button.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK)
                refreshSavedFiles();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The id is saved before the ad is shown because onAdClosed calls openSelectedList, which
        // reads it back from preferences.
        saveSelectedButton(v.getId());

        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            openSelectedList();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout depends on the token-replace flag that SplashActivity records.
        setContentView(AppHelper.getInstance().isTokenReplace(this) ? R.layout.activity_main2 : R.layout.activity_main);

        // The ads SDK is initialized before initViews issues any ad request.
        MobileAds.initialize(this, AppHelper.getInstance().getAppId(this));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        initViews();
        setListeners();
        loadVideos();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void openSelectedList() {
        // Clearing the paging token makes VideoListActivity start from its first page.
        config.setToken(null);

        switch (getSelectedButton()) {
            case R.id.btnWatchVideos:
                // Only the watch list needs a connection; the saved list opens offline.
                if (config.checkNetworkConnection(this, true)) {
                    Intent intent = new Intent(MainActivity.this, VideoListActivity.class);
                    intent.putExtra("VIDEO_LIST", videos);
                    // Started for result with 101 so onActivityResult can refresh the saved files
                    // on return.
                    startActivityForResult(intent, 101);
                }
                break;
            case R.id.btnSavedVideos:
                Intent intent = new Intent(MainActivity.this, VideoListActivity.class);
                intent.putExtra("FILE_SAVED_LIST", files);
                startActivity(intent);
                break;
        }
    }
}
