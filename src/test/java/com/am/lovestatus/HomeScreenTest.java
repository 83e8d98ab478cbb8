/*
 * Tests MainActivity against the stub server: where the video list comes from for each API
 * version, the progress dialog, storing version 1 after a failure, and the drawer's actions. home
 * and watchVideos are also used by PlayerTest and WatchListTest to reach later screens.
 */
package com.am.lovestatus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.am.lovestatus.config.AppHelper;
import com.am.lovestatus.model.Video;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeScreenTest extends AppTestCase {

    static MainActivity home() {
        return open(MainActivity.class, new Intent(app(), MainActivity.class));
    }

    /** Clicks "Watch videos" until the home screen holds videos; returns the intent it starts. */
    static Intent watchVideos(MainActivity main) throws Exception {
        // A one-element array lets the lambda hand its last intent out.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Clicking is repeated on each pass because the list may not have loaded yet; the loop
            // ends once the started intent carries entries.
            main.findViewById(R.id.btnWatchVideos).performClick();
            next[0] = handedOver(shadowOf(main).getNextStartedActivity());
            return !videos(next[0]).isEmpty();
        });
        return next[0];
    }

    @SuppressWarnings("unchecked")
    static List<Object> videos(Intent intent) {
        return (List<Object>) intent.getSerializableExtra("VIDEO_LIST");
    }

    @Test
    public void apiVersionTwoPostsTheCategoryAndHoldsTheFirstPage() throws Exception {
        List<Object> videos = videos(watchVideos(home()));

        // The stub's first page for API version two; its last entry holds the next page's URL.
        assertEquals(16, videos.size());
        assertEquals("Love status 1", ((Video) videos.get(0)).getTitle());
        assertEquals("http://apps.video-api.example/VideoStatus/videos.php?page=2", ((Video) videos.get(15)).getNextPage());
    }

    @Test
    public void apiVersionOneGetsTheLoveStatusListBehindAProgressDialog() throws Exception {
        // Saved before home() so MainActivity reads version 1 when it is created.
        AppHelper.getInstance().saveApiVersion(app(), 1);
        MainActivity main = home();
        // The dialog is shown during onCreate and captured before any answer arrives.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);

        List<Object> videos = videos(watchVideos(main));
        assertEquals(18, videos.size());
        // The dialog captured earlier is closed once the list has arrived.
        assertFalse(dialog.isShowing());
        // Only one GET, even though watchVideos clicked repeatedly.
        assertEquals(1, serverRequests("GET http://www.status-api.example/videostatus/love_status.php"));
    }

    @Test
    public void aFailedRequestWhileOnlineStoresApiVersionOne() throws Exception {
        // With the server gone, the proxy port is closed, so the request fails while connectivity
        // still reports online.
        stopServer();
        MainActivity main = home();
        waitFor(() -> AppHelper.getInstance().getApiVersion(main) == 1);
    }

    @Test
    public void theDrawerRatesSharesAndShowsMoreAppsThenCloses() throws Exception {
        MainActivity main = home();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView navigation = main.findViewById(R.id.nav_view);
        String store = "https://play.google.com/store/apps/details?id=com.am.lovestatus";

        // false opens the drawer at once, with no animation.
        drawer.openDrawer(GravityCompat.START, false);
        navigation.getMenu().performIdentifierAction(R.id.nav_rate, 0);
        // Each action starts one activity, read back in order.
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse(store), rate.getData());

        navigation.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("\nGet the best Love Status from below link:\n" + store, share.getStringExtra(Intent.EXTRA_TEXT));

        navigation.getMenu().performIdentifierAction(R.id.nav_more_apps, 0);
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse(main.getString(R.string.market_link)), more.getData());

        // with no app for market links, the store's web page opens instead
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(main.getString(R.string.market_web_link)));
        // Only the web link gets a handler. With checkActivities on, Robolectric refuses to start
        // an intent nothing handles, so the market link fails and the web page opens instead.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        shadowOf(main.getApplication()).checkActivities(true);
        navigation.getMenu().performIdentifierAction(R.id.nav_more_apps, 0);
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());

        // the drawer slides as the screen is drawn
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            // Each draw lets the drawer advance its closing slide; the loop ends once it is shut.
            main.getWindow().getDecorView().draw(canvas);
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        // No fourth activity was started after the three actions.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
