/*
 * Shows one video and, for a served one, fetches its bytes through the AdManager singleton.
 * onCreate chooses the source from the intent extras; onClick checks the saved-videos folder and
 * the network, shows a progress dialog and queues a file request whose id is this activity's
 * hashCode. The bytes come back in onResponse, which saves them and reports the outcome in a
 * toast; failures arrive through onRequestError and end in onError. onDestroy removes the
 * listener, so an answer that arrives after the screen closes is dropped.
 */
package com.am.lovestatus;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.android.volley.VolleyError;
import com.am.lovestatus.callback.AdListener;
import com.am.lovestatus.config.AppHelper;
import com.am.lovestatus.model.Video;
import com.am.lovestatus.network.AdManager;

import java.util.ArrayList;

/**
 * Plays the entry at "position" of the list it was given: a served Video from "VIDEO_LIST", which
 * can be downloaded into the saved-videos folder, or a saved file from "FILE_SAVED_LIST".
 */
public class VideoPlayActivity extends AppCompatActivity implements View.OnClickListener, AdListener {

    private AppHelper config;
    /**
     * Set only on the VIDEO_LIST branch of onCreate; for a saved file it stays null, and onClick
     * is never wired there because the button is hidden.
     */
    private Video video;

    @Override
    public void onError(Exception exception) {
        // Closes the dialog that onClick opened; both a failed send and a failed download end
        // here.
        config.dismissProgressDialog();
        config.showToast(this, getString(R.string.download_failed));
    }

    @Override
    public void onRequestError(String key, VolleyError error, int requestCode) {
        // A VolleyError is an Exception, so a failed download takes the same path as a failed
        // send; the key and request code are not used.
        onError(error);
    }

    @Override
    public void onResponse(String key, Object result) {
        config.dismissProgressDialog();
        // The dialog is closed for any key, but only the file answer is handled; its result is the
        // byte[] that AdManager.addFileRequest delivers.
        if (key.equals("VIDEO_FILE")) {
            // onClick later looks for this same name with ".mp4" appended, so a second tap after a
            // successful save fetches nothing.
            boolean saved = config.saveVideo((byte[]) result, getPackageName(), getVideoName());
            config.showToast(this, getString(saved ? R.string.video_saved : R.string.download_failed));
        }
    }

    @Override
    public void onClick(View v) {
        // A saved video is not fetched again.
        if (config.isFileDownloaded(getVideoName() + ".mp4")) {
            config.showToast(this, getString(R.string.already_saved));
        } else if (config.checkNetworkConnection(this, true)) {
            config.showProgressDialog(this, getString(R.string.please_wait));
            AdManager adManager = AdManager.getInstance();
            // Registers this activity under its hashCode, the same id passed to addFileRequest;
            // without it the answer would find no listener. An earlier registration under that key
            // is kept.
            adManager.setContext(this);
            adManager.addFileRequest(hashCode(), video.getUrl(), "VIDEO_FILE");
        }
    }

    /**
     * Named after the URL, so the same video always maps to the same file.
     */
    private String getVideoName() {
        // toHexString treats the int as unsigned, so a hash of -1 gives "video_ffffffff" and a
        // hash of 255 gives "video_ff".
        return "video_" + Integer.toHexString(video.getUrl().hashCode());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        config = AppHelper.getInstance();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        VideoView videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        AppCompatButton downloadButton = findViewById(R.id.btnDownload);
        // A missing extra means the first entry.
        int position = getIntent().getIntExtra("position", 0);

        if (getIntent().hasExtra("FILE_SAVED_LIST")) {
            // The saved list holds file paths, so the path is played directly and there is nothing
            // to download.
            videoView.setVideoPath(getIntent().getStringArrayListExtra("FILE_SAVED_LIST").get(position));
            downloadButton.setVisibility(View.GONE);
        } else {
            // The entry is cast to Video, so an element of another type fails here with a
            // ClassCastException.
            ArrayList<Object> videos = (ArrayList<Object>) getIntent().getSerializableExtra("VIDEO_LIST");
            video = (Video) videos.get(position);
            videoView.setVideoURI(Uri.parse(video.getUrl()));
            downloadButton.setOnClickListener(this);
        }
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same key as setContext in onClick, so later answers for this screen are
        // dropped.
        AdManager.getInstance().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
