/*
 * Drives the launcher's consent flow under Robolectric. Each test launches the manifest's launcher
 * activity, runs the main looper until a PrivacyDialog shows or the game activity is started,
 * clicks buttons and links, and then checks the stored sp_privacy and current_id values, toasts
 * and Unity messages. Server answers are varied by overriding the config's privacyUrl with paths
 * that Host serves or with a closed port; consent() edits the answer from
 * stubs/privacy/consent.json. Preferences survive within a test, so Host.reset followed by a new
 * launch acts as a restart of the process.
 */
package com.dallania.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.dallania.Host;
import com.dallania.host.PrivacyServer;
import com.dallania.privacyagent.R;
import com.dallania.sdkbridge.BasePlayerActivity;
import com.dallania.sdkbridge.util.SPUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The consent flow of the launcher screen, from the manifest's launcher activity and the privacy
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest {
    private Context app;

    /**
     * Runs before each test, so a config override or consent SDK left by an earlier test is not
     * reused.
     */
    @Before
    public void setUp() throws Exception {
        Host.reset();
        PrivacyServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static PrivacyDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A LoadingDialog, or a PrivacyDialog that is already closed, counts as none, so
        // waitForDialog keeps polling past the spinner.
        return dialog instanceof PrivacyDialog && dialog.isShowing() ? (PrivacyDialog) dialog : null;
    }

    private static PrivacyDialog waitForDialog() {
        Host.waitUntil(() -> shownDialog() != null);
        return shownDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static ClickableSpan[] links(Dialog dialog) {
        CharSequence tips = ((TextView) dialog.findViewById(R.id.tv_privacy_tips)).getText();
        return ((Spanned) tips).getSpans(0, tips.length(), ClickableSpan.class);
    }

    private static Intent waitForGame(Activity launcher) {
        // Peeking leaves the intent queued and getNextStartedActivity then consumes it, so a later
        // peek in the same test sees null.
        Host.waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BasePlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private boolean agreed() {
        // The default is true, so an absent key reads as agreed; assertFalse passes only once a
        // refusal has been stored.
        return (boolean) SPUtil.get(app, "sp_privacy", true);
    }

    /**
     * Leaves the two values that an earlier agreement to the answer with this id would have
     * stored.
     */
    private void agreedBefore(String id) {
        SPUtil.put(app, "sp_privacy", true);
        SPUtil.put(app, "current_id", id);
    }

    private static void usePrivacyUrl(String url) {
        // changeConfig reruns this after each config load, so the override is not lost when the
        // app loads its config; put declares JSONException, hence the catch.
        Host.changeConfig(config -> {
            try {
                config.appParams.put("privacyUrl", url);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The stand-in server's consent answer with another id, visibility and agreements. */
    private static String consent(String id, boolean visible, JSONArray agreements) throws Exception {
        // A relative path, resolved from the working directory the tests run in.
        JSONObject consent = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/privacy/consent.json")), "UTF-8"));
        // modalConfig is a JSON object held as a string inside the answer, so it is parsed, edited
        // and written back as a string.
        JSONObject modal = new JSONObject(consent.getString("modalConfig"));
        modal.put("modalVisible", visible);
        consent.put("id", id).put("modalConfig", modal.toString());
        if (agreements != null) {
            consent.put("agreements", agreements);
        }
        return consent.toString();
    }

    private static JSONObject agreement(String name, String url) throws Exception {
        return new JSONObject().put("name", name).put("url", url).put("isAuthorized", true);
    }

    private BasePlayerActivity agreeAndEnterGame() throws Exception {
        Activity launcher = Host.launch();
        waitForDialog().findViewById(R.id.btn_enter).performClick();
        return Robolectric.buildActivity(BasePlayerActivity.class, waitForGame(launcher)).setup().get();
    }

    @Test
    public void firstLaunchShowsTheServersDialogAndAgreeEntersTheGame() throws Exception {
        Activity launcher = Host.launch();
        PrivacyDialog dialog = waitForDialog();
        assertEquals("Privacy Agreement", text(dialog, R.id.tv_note));
        assertTrue(text(dialog, R.id.tv_privacy_tips).startsWith("Welcome!"));
        assertEquals("Exit", text(dialog, R.id.btn_exit));
        assertEquals("Agree", text(dialog, R.id.btn_enter));
        assertEquals(2, links(dialog).length);
        // lastHeaders holds the most recent request that PrivacyServer saw, so the consent fetch
        // sent the config's game and distro ids.
        assertEquals("1001", PrivacyServer.lastHeaders.getFirst("x-game-id"));
        assertEquals("2001", PrivacyServer.lastHeaders.getFirst("x-distro-id"));

        dialog.findViewById(R.id.btn_enter).performClick();

        // The click stores consent at once; no looper idling is needed before this check.
        assertTrue(agreed());
        waitForGame(launcher);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void exitWithoutConsentStoresRefusalAndEndsTheProcess() throws Exception {
        Host.launch();
        PrivacyDialog dialog = waitForDialog();
        // Host.expectExit turns System.exit into an exception, so the exit caused by the click is
        // caught instead of ending the test JVM.
        Host.expectExit(() -> dialog.findViewById(R.id.btn_exit).performClick());
        // A stored false, not the default, shows that the refusal was written before the exit.
        assertFalse(agreed());
    }

    @Test
    public void earlierConsentToTheSameAgreementEntersWithoutDialogOrSpinner() throws Exception {
        // The stored id 1 matches the id of the file's answer, so no dialog is needed.
        agreedBefore("1");
        Activity launcher = Host.launch();
        waitForGame(launcher);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void aNewAgreementKeepsConsentWhenHiddenAndResetsItWhenShown() throws Exception {
        agreedBefore("0");
        // This answer has id 2, unlike the stored 0, and sets modalVisible to false.
        usePrivacyUrl(Host.serve("/hidden", 200, consent("2", false, null)));
        waitForGame(Host.launch());
        assertTrue(agreed());
        // The hidden new agreement keeps consent true and only advances current_id from 0 to 2.
        assertEquals("2", SPUtil.get(app, "current_id", ""));

        // reset drops the URL override, so this launch gets PrivacyServer's usual answer, whose id
        // 1 differs from the stored 2 and whose dialog is visible.
        Host.reset();
        Activity launcher = Host.launch();
        PrivacyDialog dialog = waitForDialog();
        // Consent is already reset to false while the dialog waits for an answer.
        assertFalse(agreed());
        assertEquals("Agree", text(dialog, R.id.btn_enter));
        assertNull(shadowOf(launcher).peekNextStartedActivity());
    }

    @Test
    public void aServerErrorWithoutConsentOffersRetry() throws Exception {
        usePrivacyUrl(Host.serve("/error", 500, "failed"));
        Host.launch();
        PrivacyDialog retry = waitForDialog();
        // The failure shows a toast and then the same dialog in retry form, with the warning title
        // and a retry button.
        assertEquals(app.getString(R.string.privacy_get_data_error), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.privacy_warning_title), text(retry, R.id.tv_note));
        assertEquals(app.getString(R.string.privacy_retry), text(retry, R.id.btn_enter));

        // The retry click reads PrivacySDK.urlParam again, so pointing it at PrivacyServer's
        // consent path makes the second fetch succeed while the config override still names
        // /error.
        PrivacySDK.urlParam = "http://localhost:" + PrivacyServer.PORT + "/privacy/consent";
        retry.findViewById(R.id.btn_enter).performClick();
        Host.waitUntil(() -> shownDialog() != null && "Privacy Agreement".equals(text(shownDialog(), R.id.tv_note)));
    }

    @Test
    public void noAnswerAfterEarlierConsentEntersTheGame() throws Exception {
        agreedBefore("1");
        // Nothing listens on port 1, so the fetch fails; with stored consent that failure still
        // lets the game start.
        usePrivacyUrl(Host.DEAD_URL);
        waitForGame(Host.launch());
    }

    @Test
    public void anAnswerThatDoesNotParseOffersRetryAndExitEnds() throws Exception {
        agreedBefore("1");
        // Unlike no answer at all, a 200 body that is not JSON blocks entry even after earlier
        // consent.
        usePrivacyUrl(Host.serve("/garbled", 200, "{not json"));
        Activity launcher = Host.launch();
        PrivacyDialog retry = waitForDialog();
        assertEquals(app.getString(R.string.privacy_get_data_error), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.privacy_exit), text(retry, R.id.btn_exit));
        assertNull(shadowOf(launcher).peekNextStartedActivity());
        Host.expectExit(() -> retry.findViewById(R.id.btn_exit).performClick());
    }

    @Test
    public void theConfigCanSkipConsent() throws Exception {
        Host.changeConfig(config -> config.usePrivacy = false);
        waitForGame(Host.launch());

        // A fresh config before the second launch, so there only closePrivacy turns consent off.
        Host.reset();
        Host.changeConfig(config -> {
            try {
                config.appParams.put("closePrivacy", "true");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        waitForGame(Host.launch());
        // Host.reset does not clear Robolectric's record of shown dialogs, so this check covers
        // both launches.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void anAgreementLinkOpensItsPageAndCloseFinishesIt() throws Exception {
        Activity launcher = Host.launch();
        PrivacyDialog dialog = waitForDialog();
        // The first span belongs to User Agreement, as the name extra of the started intent shows.
        links(dialog)[0].onClick(dialog.findViewById(R.id.tv_privacy_tips));
        Intent page = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("User Agreement", page.getStringExtra("name"));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        TextView body = web.findViewById(R.id.web_view_textview);
        // The page text arrives asynchronously, so the main looper is run until its heading
        // appears.
        Host.waitUntil(() -> body.getText().toString().contains("User Agreement and Privacy Policy"));
        assertFalse(body.getText().toString().contains("<"));
        // Nor is a blank line left between the text ending in Agreement and the text beginning
        // with User.
        assertFalse(body.getText().toString().contains("Agreement\n\nUser"));

        web.findViewById(R.id.web_view_close_button).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void linksWithoutAPageOrAMatchingNameDoNotOpen() throws Exception {
        // The first name does not occur in the tips text; the second one does but has an empty
        // url.
        JSONArray agreements = new JSONArray()
                .put(agreement("Terms Not In The Text", "http://localhost/x"))
                .put(agreement("Privacy Policy", ""));
        usePrivacyUrl(Host.serve("/links", 200, consent("1", true, agreements)));
        Activity launcher = Host.launch();
        PrivacyDialog dialog = waitForDialog();
        ClickableSpan[] links = links(dialog);
        // A name absent from the text gets no span, so only Privacy Policy is linked.
        assertEquals(1, links.length);

        links[0].onClick(dialog.findViewById(R.id.tv_privacy_tips));
        // A link with an empty url gives the no-network toast and starts nothing.
        assertEquals(app.getString(R.string.privacy_no_network_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(launcher).peekNextStartedActivity());
    }

    @Test
    public void aPageThatCannotBeFetchedGivesAToast() {
        Intent page = new Intent(app, WebViewActivity.class).putExtra("url", Host.DEAD_URL);
        Robolectric.buildActivity(WebViewActivity.class, page).setup();
        String toast = app.getString(R.string.privacy_no_network_toast);
        Host.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void fromTheGameConsentCanBeReviewedAndWithdrawn() throws Exception {
        BasePlayerActivity game = agreeAndEnterGame();

        // Called from the game, the dialog is already showing on return, with the review buttons
        // Cancel and Disagree.
        game.callShowPrivacy();
        PrivacyDialog review = shownDialog();
        assertEquals("Cancel", text(review, R.id.btn_exit));
        assertEquals("Disagree", text(review, R.id.btn_enter));
        review.findViewById(R.id.btn_exit).performClick();
        assertFalse(review.isShowing());
        assertTrue(agreed());

        game.callShowPrivacy();
        PrivacyDialog withdraw = shownDialog();
        // Disagree does not withdraw yet: the same dialog switches to the warning texts with a
        // Reset and exit button.
        withdraw.findViewById(R.id.btn_enter).performClick();
        assertEquals("Withdraw consent?", text(withdraw, R.id.tv_note));
        assertTrue(text(withdraw, R.id.tv_privacy_tips).startsWith("If you withdraw"));
        assertEquals("Reset and exit", text(withdraw, R.id.btn_enter));
        assertTrue(agreed());

        // The second click clears consent and tells Unity with an empty parameter.
        withdraw.findViewById(R.id.btn_enter).performClick();
        assertFalse(agreed());
        assertTrue(Host.unityReceived("AgentHub recvDisAgreePrivacy "));
        // The exit is not immediate; running one second of main-looper time reaches it.
        Host.expectExit(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)));
    }

    @Test
    public void withoutFreshDataTheGameShowsTheCachedAgreementOrAToast() throws Exception {
        agreedBefore("1");
        usePrivacyUrl(Host.DEAD_URL);
        Activity launcher = Host.launch();
        BasePlayerActivity game = Robolectric.buildActivity(BasePlayerActivity.class, waitForGame(launcher)).setup().get();
        game.callShowPrivacy();
        // With no fresh data and nothing cached under privacyJson, no dialog opens and a toast is
        // shown.
        assertNull(shownDialog());
        assertEquals(app.getString(R.string.privacy_no_network_toast), ShadowToast.getTextOfLatestToast());

        // A cached answer under privacyJson is enough for the game to show the review dialog
        // without a fetch.
        SPUtil.put(app, "privacyJson", consent("1", true, null));
        game.callShowPrivacy();
        assertEquals("Privacy Agreement", text(shownDialog(), R.id.tv_note));
        assertEquals("Disagree", text(shownDialog(), R.id.btn_enter));
    }

    @Test
    public void theGameReadsTheAgreementsAndTheRawAnswer() throws Exception {
        BasePlayerActivity before = Robolectric.buildActivity(BasePlayerActivity.class).setup().get();
        assertEquals("", before.callGetProtocolsJson());

        BasePlayerActivity game = agreeAndEnterGame();
        String served = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/privacy/consent.json")), "UTF-8")).toString();
        // Both sides go through JSONObject, so formatting differences in the file do not matter.
        assertEquals(served, new JSONObject(game.callGetProtocolsJson()).toString());
        assertEquals("User Agreement", new JSONObject(game.callGetPrivacyJsonInfo("User Agreement")).getString("name"));
        assertEquals("", game.callGetPrivacyJsonInfo("Refund Policy"));

        // Fetching without a dialog hands the full answer to Unity's recvDisAgreePrivacy, as a
        // JSON parameter that contains modalConfig.
        PrivacySDK.getInstance().getPrivacyDataWithoutDialog(game);
        Host.waitUntil(() -> Host.unityMessages().stream().anyMatch(m -> m.startsWith("AgentHub recvDisAgreePrivacy {") && m.contains("modalConfig")));
    }
}
