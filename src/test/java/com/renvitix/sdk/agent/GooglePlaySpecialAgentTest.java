/*
 * Checks GooglePlaySpecialAgent on a Robolectric device that has neither Google Play services nor
 * Google Play Games. Init shows a toast about the missing services and still sends Unity two init
 * successes, the review call sends Unity nothing about a review, and installing the Play Games
 * package makes the games check turn true.
 */
package com.renvitix.sdk.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.dallania.Host;
import com.dallania.sdkbridge.BasePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Google Play services and the review prompt, on this machine, which has neither.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlaySpecialAgentTest {
    @Test
    public void initChecksPlayServicesAndReviewRunsWithoutThem() {
        Host.reset();
        BasePlayerActivity game = Host.startGame().get();
        GooglePlaySpecialAgent special = (GooglePlaySpecialAgent) game.getAgent(GooglePlaySpecialAgent.class.getName());
        Host.link(special, "SpecialAgent", "{}");

        special.init("");
        // The toast comes asynchronously, so the test waits for it before reading its text.
        Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Device Google Service Exception,Please Check!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("recvSdkInitSuccess ", "recvSdkInitSuccess "), Host.received("SpecialAgent"));
        assertFalse(GooglePlaySpecialAgent.isGooglePlayServicesAvailable());

        special.callReview();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(Host.unityMessages().stream().anyMatch(m -> m.contains("Review")));

        assertFalse(GooglePlaySpecialAgent.isGooglePlayGamesInstalled());
        PackageInfo games = new PackageInfo();
        games.packageName = "com.google.android.play.games";
        // Robolectric's package manager only needs a PackageInfo with that package name for the
        // check to see it.
        shadowOf(game.getPackageManager()).installPackage(games);
        assertTrue(GooglePlaySpecialAgent.isGooglePlayGamesInstalled());
    }
}
