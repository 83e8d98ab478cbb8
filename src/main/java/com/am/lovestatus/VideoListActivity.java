/*
 * Shows a two-column grid of either video models or saved file paths and opens VideoPlayActivity
 * for the tapped item, showing an interstitial first for videos when one is loaded. Videos come
 * from the intent, from a request made when the passed list is empty, or from the bundled asset
 * when API version 1 is active or nothing was loaded. For other API versions, paging uses a token:
 * the last entry of a page carries the next-page value, which is stored through config.setToken
 * and later sent as the request URL by the load-more listener. A trailing null in videos is the
 * loading placeholder, which the next-page reply removes.
 */
package com.am.lovestatus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.VolleyError;
import com.am.lovestatus.adapter.VideoAdapter;
import com.am.lovestatus.ads.RequestManager;
import com.am.lovestatus.config.AppHelper;
import com.am.lovestatus.config.ServerUrls;
import com.am.lovestatus.listener.ItemClickListener;
import com.am.lovestatus.listener.OnLoadMoreListener;
import com.am.lovestatus.callback.AdListener;
import com.am.lovestatus.network.AdManager;
import com.am.lovestatus.model.Video;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoListActivity extends AppCompatActivity implements ItemClickListener, AdListener {

    /**
     * Registered in setListeners and unregistered in onDestroy.
     */
    private AdManager apiClient = null;
    private VideoAdapter videoAdapter;
    private ArrayList<Object> videos = new ArrayList<>();
    private ArrayList<String> files = new ArrayList<>();
    private InterstitialAd interstitialAd;
    private RecyclerView recyclerView;
    private AppHelper config;
    /**
     * Becomes false once a page returns fewer than 15 entries or none; onLoadMore requests nothing
     * while it is false.
     */
    private boolean isHasMore = true;

    @Override
    public void onError(Exception exception) {
        config.dismissProgressDialog();
        // showVideos builds the adapter if none exists yet, so a failed fetch can still show the
        // bundled asset data.
        showVideos();
    }

    @Override
    public void onItemClick(Object model, int position) {
        savePosition(position);

        Intent intent = new Intent(VideoListActivity.this, VideoPlayActivity.class);
        // Saved files open the player straight away with no ad, passing the paths and the stored
        // position.
        if (files.size() > 0) {
            intent.putExtra("FILE_SAVED_LIST", files);
            intent.putExtra("position", getSavedPosition());
            startActivity(intent);
        } else if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            if (videos != null && videos.size() > 0)
                intent.putExtra("VIDEO_LIST", videos);
            intent.putExtra("position", getSavedPosition());
            startActivityForResult(intent, 1001);
        }
    }

    @Override
    public void onRequestError(String key, VolleyError error, int requestCode) {
        config.dismissProgressDialog();
        showVideos();
    }

    @Override
    public void onResponse(String key, Object result) {
        config.dismissProgressDialog();
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<Video>() {
            }.getType();

            JSONArray jsonArray = new JSONArray((String) result);

            // First page: every non-null model is appended, including a last entry that carries
            // the next-page value, which showVideos strips off and stores as the token when it
            // builds the adapter.
            if (key.equals("VIDEO_LIST")) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        Video model = gson.fromJson(String.valueOf((JSONObject) jsonArray.get(i)), type);
                        if (model != null)
                            videos.add(model);
                    } catch (Exception e) {
                        AppHelper.getInstance().logError(e);
                    }
                }
                if (videos != null && videos.size() > 0)
                    showVideos();
            } else if (key.equals("VIDEO_LIST2")) {
                // drop the loading placeholder added when the next page was requested
                if (videos.size() > 0 && videos.get(videos.size() - 1) == null) {
                    videos.remove(videos.size() - 1);
                    // After the removal, videos.size() equals the removed index. For example, 10
                    // videos plus a placeholder at index 10 leave a size of 10, so item 10 is
                    // reported as removed.
                    videoAdapter.notifyItemRemoved(videos.size());
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    Video model = gson.fromJson(String.valueOf((JSONObject) jsonArray.get(i)), type);

                    // An error entry clears the token, which stops further paging.
                    if (model != null && model.isError()) {
                        config.setToken(null);
                    } else {
                        // Only entries without a next-page value are displayed; an entry that has
                        // one is a token holder, not a video.
                        if (model != null && model.getNextPage() == null)
                            videos.add(model);

                        // the last entry carries the token for the next page
                        if (jsonArray.length() - 1 == i) {
                            // A non-empty value becomes the next token; anything else clears it
                            // and ends paging.
                            if (model != null && model.getNextPage() != null && model.getNextPage().length() > 0)
                                config.setToken(model.getNextPage());
                            else
                                config.setToken(null);
                        }
                    }
                }
                if (jsonArray.length() > 0) {
                    showVideos();
                    // The length includes the token entry. For example, 15 videos plus a token
                    // entry give 16 >= 15, so more pages are allowed, while 9 entries end paging.
                    isHasMore = jsonArray.length() >= 15;
                    videoAdapter.resetLoading();
                } else {
                    // An empty page clears the token and stops paging; the placeholder was already
                    // removed above.
                    config.setToken(null);
                    isHasMore = false;
                }
            }
        } catch (Exception e) {
            AppHelper.getInstance().logError(e);
        }
    }

    public void savePosition(int position) {
        // Writes the same "position" key that MainActivity uses for the chosen button id.
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        editor.putInt("position", position);
        editor.apply();
    }

    public int getSavedPosition() {
        SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        // Defaults to 0 when no position has been stored.
        return preferences.getInt("position", 0);
    }

    public void initViews() {
        overridePendingTransition(R.anim.slid_in_right, R.anim.slid_out_left);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar only after setSupportActionBar has run.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.app_name));

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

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
        apiClient.register(this, this);

        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                // The player opens only when videos exist, and the next interstitial is requested
                // before it starts.
                if (videos.size() > 0) {
                    loadAd();
                    Intent intent = new Intent(VideoListActivity.this, VideoPlayActivity.class);
                    if (videos != null && videos.size() > 0)
                        intent.putExtra("VIDEO_LIST", videos);
                    intent.putExtra("position", getSavedPosition());
                    startActivityForResult(intent, 1001);
                }
            }
        });
    }

    public void loadInitialData() {
        if (getIntent().hasExtra("FILE_SAVED_LIST")) {
            // The saved-files extra takes precedence. If neither extra is present,
            // getSerializableExtra returns null, so videos becomes null and nothing is shown or
            // fetched.
            files = getIntent().getStringArrayListExtra("FILE_SAVED_LIST");
        } else {
            videos = (ArrayList<Object>) getIntent().getSerializableExtra("VIDEO_LIST");
        }

        if (videos != null && videos.size() > 0) {
            showVideos();
        } else {
            if (files.size() > 0) {
                // Saved files get their own adapter with the "Saved Video" label and no load-more
                // listener.
                VideoAdapter adapter = new VideoAdapter(VideoListActivity.this, files, "Saved Video");
                adapter.setOnVideoClickListener(this);
                recyclerView.setAdapter(adapter);
            }
        }

        // An empty video list is fetched the same way MainActivity does it, with the choice based
        // on API version.
        if (getIntent().hasExtra("VIDEO_LIST") && videos.size() == 0) {
            if (config.getApiVersion(this) == 1)
                RequestManager.getInstance().fetchVideoList(this, ServerUrls.Endpoints.getLoveStatusUrl());
            else
                RequestManager.getInstance().postVideoList(this, ServerUrls.Endpoints.getVideosUrl(), config.getCategoryParams());
        }
    }

    public void showVideos() {
        // The adapter is built only once; later calls only refresh it through
        // notifyDataSetChanged.
        if (videoAdapter == null) {
            // fall back to the bundled asset data when the list comes from it
            if (config.getApiVersion(this) == 1 || (config.getApiVersion(this) != 1 && videos.size() == 0)) {
                try {
                    JSONArray jsonArray = new JSONArray(readAssetData());
                    Gson gson = new Gson();
                    Type type = new TypeToken<Video>() {
                    }.getType();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        Video model = gson.fromJson(String.valueOf((JSONObject) jsonArray.get(i)), type);
                        if (model != null)
                            videos.add(model);
                    }
                } catch (Exception e) {
                    AppHelper.getInstance().logError(e);
                }
            }

            videoAdapter = new VideoAdapter(VideoListActivity.this, videos, recyclerView);
            videoAdapter.setOnVideoClickListener(this);
            recyclerView.setAdapter(videoAdapter);

            // Paging is set up only for API versions other than 1.
            if (config.getApiVersion(this) != 1) {
                if (videos.size() > 0) {
                    Video video = (Video) videos.get(videos.size() - 1);

                    // The token-carrying last entry is removed so that it is not shown as a video.
                    if (video.getNextPage() != null) {
                        config.setToken(video.getNextPage());
                        videos.remove(videos.size() - 1);
                    }
                }

                videoAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        if (isHasMore && config.getToken() != null) {
                            // A null entry is appended as the loading row and the token is sent as
                            // the request URL; the VIDEO_LIST2 branch of onResponse removes this
                            // null.
                            videos.add(null);
                            videoAdapter.notifyItemInserted(videos.size() - 1);
                            RequestManager.getInstance().postVideoList(VideoListActivity.this, config.getToken(), config.getCategoryParams());
                        }
                    }
                });
            }
        }
        videoAdapter.notifyDataSetChanged();
    }

    public void loadAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                ArrayList<Object> selectedVideos = (ArrayList<Object>) data.getSerializableExtra("VIDEO_LIST");
                if (selectedVideos != null && selectedVideos.size() > 0) {
                    // The player may hand back a longer list after paging further; the list is
                    // replaced only then, for example 20 entries returned against 15 held.
                    if (selectedVideos.size() > videos.size()) {
                        videos.clear();
                        videos.addAll(selectedVideos);
                        showVideos();
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK lets MainActivity's request-101 handler rescan the saved files.
        setResult(RESULT_OK);
        super.onBackPressed();
        overridePendingTransition(R.anim.slid_in_left, R.anim.slid_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppHelper.getInstance().isTokenReplace(this) ? R.layout.list_activity2 : R.layout.list_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        config = AppHelper.getInstance();
        apiClient = AdManager.getInstance();

        initViews();
        setListeners();
        loadInitialData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in setListeners.
        apiClient.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the asset named "data" into a buffer sized from available() and decodes it as UTF-8.
     * On IOException it returns null, and the JSONArray construction in showVideos then fails and
     * is logged.
     */
    public String readAssetData() {
        String json = null;
        try {
            InputStream is = getAssets().open("data");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            AppHelper.getInstance().logError(ex);
            return null;
        }
        return json;
    }
}
