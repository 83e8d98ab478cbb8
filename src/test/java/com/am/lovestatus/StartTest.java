/*
 * Tests the splash screen. Offline, it still hands over to the home screen. Online, the admin
 * API's answer sets the token-replace flag. launchRaisingTheFlagBeforeTheAnswer uses answerLater
 * to hold the splash's request, raise the flag, and then answer with a chosen body or none, so
 * each test shows what that answer does to the flag.
 */
package com.am.lovestatus;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.am.lovestatus.config.AppHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void offlineTheSplashWaitsAndOpensTheHomeScreen() throws Exception {
        // Set before launch, so the splash sees no network from the start.
        goOffline();
        Activity splash = launch();
        assertTrue(splash instanceof SplashActivity);

        MainActivity main = openNext(splash);
        assertTrue(splash.isFinishing());
        assertTrue(main.findViewById(R.id.toolbar) instanceof Toolbar);
        Button watch = main.findViewById(R.id.btnWatchVideos);
        assertEquals("Watch videos", watch.getText().toString());
        assertEquals(View.VISIBLE, watch.getVisibility());
    }

    @Test
    public void onlineTheAdminApiSetsTheTokenReplaceFlag() throws Exception {
        // Restarts the stub so the admin API answers true.
        startServer("true");
        MainActivity main = openNext(launch());

        assertTrue(AppHelper.getInstance().isTokenReplace(main));
        // The app id and interstitial unit id come from the string resources.
        assertEquals(main.getString(R.string.j_app_id), AppHelper.getInstance().getAppId(main));
        assertEquals(main.getString(R.string.j_interestial_ad_unit_id), AppHelper.getInstance().getInterstitialAdUnitId(main));
    }

    @Test
    public void anAnswerWithoutABooleanStatusKeepsTheFlagAndAFailedRequestResetsIt() throws Exception {
        // A status that is not a boolean leaves the raised flag as it was.
        assertTrue(launchRaisingTheFlagBeforeTheAnswer("{\"status\": \"maybe\"}"));
        // The helper raises the flag again, so only the answer decides the result.
        AppHelper.getInstance().setTokenReplace(app(), false);
        // A null body closes the connection unanswered; the failed request resets the flag to
        // false.
        assertFalse(launchRaisingTheFlagBeforeTheAnswer(null));
    }

    /** Raises the flag while the splash's request is on its way; returns it once the home screen opens. */
    private boolean launchRaisingTheFlagBeforeTheAnswer(String body) throws Exception {
        Activity splash = answerLater(() -> {
            Activity started = launch();
            // Runs after the splash has sent its request, which waits at the test's socket, but
            // before any answer.
            AppHelper.getInstance().setTokenReplace(started, true);
            return started;
        }, body);
        assertTrue(openNext(splash) instanceof MainActivity);
        return AppHelper.getInstance().isTokenReplace(splash);
    }
}
