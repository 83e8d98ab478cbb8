/*
 * Tests VideoListActivity's grid: paging by scrolling, fetching when handed an empty list,
 * ignoring an answer after the list is destroyed, adding the bundled videos for API version 1, and
 * the offline toast. It also checks VideoAdapter's titles, built directly without an activity.
 * watchList, grid and title are shared with PlayerTest.
 */
package com.am.lovestatus;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.am.lovestatus.adapter.VideoAdapter;
import com.am.lovestatus.config.AppHelper;
import com.am.lovestatus.model.Video;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WatchListTest extends AppTestCase {

    /**
     * Goes from the home screen through "Watch videos" to the list it starts.
     */
    static VideoListActivity watchList() throws Exception {
        return open(VideoListActivity.class, HomeScreenTest.watchVideos(HomeScreenTest.home()));
    }

    static RecyclerView grid(VideoListActivity list) {
        return list.findViewById(R.id.recyclerView);
    }

    /** Scrolls the grid to position and reads that card's title. */
    static String title(RecyclerView grid, int position) throws InterruptedException {
        RecyclerView.ViewHolder[] card = new RecyclerView.ViewHolder[1];
        waitFor(() -> {
            // Scrolling is repeated each pass because a holder exists only after the card is laid
            // out and bound.
            grid.scrollToPosition(position);
            return (card[0] = grid.findViewHolderForAdapterPosition(position)) != null;
        });
        return ((TextView) card[0].itemView.findViewById(R.id.txtVideoName)).getText().toString();
    }

    @Test
    public void watchVideosShowsTheFirstPageInTwoColumnsAndScrollingAppendsTheNext() throws Exception {
        RecyclerView grid = grid(watchList());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(15, grid.getAdapter().getItemCount());
        assertEquals("Love status 1", title(grid, 0));

        // Scrolling to the last card of the first page is what requests page 2.
        title(grid, 14);
        // 15 cards from the first page plus 3 from the second make 18.
        waitFor(() -> grid.getAdapter().getItemCount() == 18);
        assertEquals("Love status 18", title(grid, 17));

        // the last page had fewer than 15 entries: scrolling to its end asks for nothing more
        Thread.sleep(300);
        // Runs anything queued during the pause; a further page request would show in the count
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(18, grid.getAdapter().getItemCount());
        assertEquals(1, serverRequests("POST http://apps.video-api.example/VideoStatus/videos.php?page=2"));
    }

    @Test
    public void anEmptyListIsFetchedByTheListItself() throws Exception {
        Intent intent = new Intent(app(), VideoListActivity.class).putExtra("VIDEO_LIST", new ArrayList<Object>());
        RecyclerView grid = grid(open(VideoListActivity.class, intent));

        // The adapter stays null until the list's own request is answered.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 15);
        assertEquals("Love status 1", title(grid, 0));
    }

    @Test
    public void aListClosedBeforeItsAnswerGetsNone() throws Exception {
        Intent intent = new Intent(app(), VideoListActivity.class).putExtra("VIDEO_LIST", new ArrayList<Object>());
        RecyclerView grid = answerLater(() -> {
            ActivityController<VideoListActivity> list = Robolectric.buildActivity(VideoListActivity.class, intent).setup();
            // Destroyed while answerLater still holds the request, so the answer arrives for a
            // closed list.
            list.pause().stop().destroy();
            return grid(list.get());
        }, "[{\"title\": \"late\"}]");

        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The late answer built no adapter.
        assertNull(grid.getAdapter());
    }

    @Test
    public void apiVersionOneAddsTheBundledVideos() throws Exception {
        AppHelper.getInstance().saveApiVersion(app(), 1);
        RecyclerView grid = grid(watchList());

        // The 18 served entries plus 3 bundled ones give 21, the last being "Sad status 3".
        assertEquals(21, grid.getAdapter().getItemCount());
        assertEquals("Sad status 3", title(grid, 20));
    }

    @Test
    public void fileLikeTitlesAreCutOrNumbered() {
        // The three expected results are: the first ten characters of "wedding_clip_2019.mp4", a
        // numbered "Mix Videos2" for "kiss.MP4", and "Love you" unchanged.
        String json = "[{\"title\": \"wedding_clip_2019.mp4\"}, {\"title\": \"kiss.MP4\"}, {\"title\": \"Love you\"}]";
        ArrayList<Object> videos = new ArrayList<>(Arrays.asList(new Gson().fromJson(json, Video[].class)));
        RecyclerView grid = new RecyclerView(app());
        grid.setLayoutManager(new LinearLayoutManager(app()));
        VideoAdapter adapter = new VideoAdapter(app(), videos, grid);

        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) {
            // Holders are created and bound by hand, so the titles are read without any layout
            // pass.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles[i] = ((TextView) holder.itemView.findViewById(R.id.txtVideoName)).getText().toString();
        }
        assertArrayEquals(new String[]{"wedding_cl", "Mix Videos2", "Love you"}, titles);
    }

    @Test
    public void offlineWatchVideosOnlyTellsSo() {
        MainActivity main = HomeScreenTest.home();
        // Goes offline only after home() so the home screen is created online.
        goOffline();
        main.findViewById(R.id.btnWatchVideos).performClick();

        assertEquals(main.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
        // Only a toast appears; no activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
