/*
 * Tests playback and download. Here, watchList, tap and openNext lead from the grid to a
 * VideoPlayActivity, and playing reads what its VideoView was given from Robolectric's shadow.
 * Downloads land in AppHelper's header directory, which the tests expect to start empty, since
 * they wait for exactly one file there.
 */
package com.am.lovestatus;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.VideoView;

import com.am.lovestatus.config.AppHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTestCase {

    /**
     * The second entry of the stub's list, at grid position 1.
     */
    private static final String SECOND_VIDEO = "http://www.status-api.example/videostatus/videos/love02.mp4";

    static void tap(RecyclerView grid, int position) throws InterruptedException {
        // title scrolls the card into view and waits until it has a holder, so there is a view to
        // click.
        WatchListTest.title(grid, position);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static VideoPlayActivity playSecondVideo() throws Exception {
        VideoListActivity list = WatchListTest.watchList();
        tap(WatchListTest.grid(list), 1);
        return openNext(list);
    }

    static String playing(VideoPlayActivity player) {
        VideoView video = player.findViewById(R.id.videoView);
        // A served video is set as a URI and a saved file as a path, so whichever is not null is
        // the one playing.
        return shadowOf(video).getVideoURIString() != null ? shadowOf(video).getVideoURIString() : shadowOf(video).getVideoPath();
    }

    @Test
    public void aTapOnTheSecondCardPlaysThatVideo() throws Exception {
        VideoListActivity list = WatchListTest.watchList();
        RecyclerView grid = WatchListTest.grid(list);
        WatchListTest.title(grid, 1);
        View card = grid.findViewHolderForAdapterPosition(1).itemView;
        // a tap while the grid is being updated has no position and opens nothing
        grid.getAdapter().notifyDataSetChanged();
        card.performClick();
        assertNull(shadowOf(list).getNextStartedActivity());

        // By the time tap returns, a layout pass has run and the card has a position again.
        tap(grid, 1);
        assertEquals(SECOND_VIDEO, playing(openNext(list)));
    }

    @Test
    public void downloadSavesTheServedBytesOnce() throws Exception {
        VideoPlayActivity player = playSecondVideo();
        File folder = AppHelper.getInstance().getHeaderDirectory();

        player.findViewById(R.id.btnDownload).performClick();
        waitFor(() -> folder.listFiles().length == 1);
        // fetch reads the same URL through the stub proxy, so the saved file must match the served
        // bytes exactly.
        assertArrayEquals(fetch(SECOND_VIDEO), Files.readAllBytes(folder.listFiles()[0].toPath()));
        assertEquals(player.getString(R.string.video_saved), ShadowToast.getTextOfLatestToast());

        // Counted before the second click; after the 300 ms pause an unchanged count shows nothing
        // was fetched again.
        long asked = serverRequests("GET " + SECOND_VIDEO);
        player.findViewById(R.id.btnDownload).performClick();
        assertEquals(player.getString(R.string.already_saved), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertEquals(asked, serverRequests("GET " + SECOND_VIDEO));
    }

    @Test
    public void savedVideosAreListedAfterTheWatchListAndPlayFromTheirFile() throws Exception {
        MainActivity main = HomeScreenTest.home();
        View saved = main.findViewById(R.id.btnSavedVideos);
        // The saved-videos button stays hidden while nothing is saved.
        assertEquals(View.GONE, saved.getVisibility());
        VideoListActivity list = open(VideoListActivity.class, HomeScreenTest.watchVideos(main));
        tap(WatchListTest.grid(list), 1);
        openNext(list).findViewById(R.id.btnDownload).performClick();
        waitFor(() -> AppHelper.getInstance().getHeaderDirectory().listFiles().length == 1);

        list.onBackPressed();
        // Hands the list's result to MainActivity as if returning to it; its handling makes the
        // button visible.
        shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), null);
        assertEquals(View.VISIBLE, saved.getVisibility());

        saved.performClick();
        VideoListActivity files = openNext(main);
        RecyclerView grid = WatchListTest.grid(files);
        // Saved files are listed under numbered titles, not their names.
        assertEquals("Saved Video 1", WatchListTest.title(grid, 0));
        tap(grid, 0);
        File file = AppHelper.getInstance().getHeaderDirectory().listFiles()[0];
        assertEquals(file.getAbsolutePath(), playing(openNext(files)));
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // InputStream.transferTo needs Java 9 or later.
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
