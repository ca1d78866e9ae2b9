/*
 * Exercises GooglePlayPayAgent the way Unity drives it, with the billing stub behind it:
 * product-info batching, the pay flow and its failure replies, consuming purchases, out-of-app
 * purchases and restore. setUp resets the static Host and PaidPurchases state, starts a game,
 * takes the pay agent from the activity by class name and links it under the Unity path
 * "PayAgent". Host records each message sent to a path as "method payload", and the helpers below
 * pick out and parse those payloads. The billing stub posts every answer to the main looper, so
 * most steps idle that looper or wait on an agent flag before asserting.
 */
package com.renvitix.sdk.agent;

import static com.android.billingclient.api.PaidPurchases.deliver;
import static com.android.billingclient.api.PaidPurchases.hold;
import static com.android.billingclient.api.PaidPurchases.holds;
import static com.android.billingclient.api.PaidPurchases.purchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaidPurchases;
import com.android.billingclient.api.Purchase;
import com.dallania.Host;
import com.dallania.sdkbridge.BasePlayerActivity;
import com.dallania.sdkbridge.config.SdkConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Google Play billing as Unity drives it through the pay agent that AgentFinder found, against the
 * billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPayAgentTest {
    /**
     * Kept so tests can reload the config into the running activity and send it a new intent.
     */
    private ActivityController<BasePlayerActivity> controller;
    private GooglePlayPayAgent pay;

    @Before
    public void setUp() {
        // Host and PaidPurchases are static helpers, so both are reset before each test starts its
        // own game.
        Host.reset();
        PaidPurchases.clear();
        controller = Host.startGame();
        pay = (GooglePlayPayAgent) controller.get().getAgent(GooglePlayPayAgent.class.getName());
        // Every message the agent sends lands under "PayAgent", the path that arrays() and
        // lastMessage() read.
        Host.link(pay, "PayAgent", "{}");
    }

    /**
     * Runs the tasks waiting on the main looper, which is where the billing stub posts its
     * connection, query, purchase and consume answers.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Product requests and payments need the connection, so this blocks until the stub's setup
     * answer has set hasConnectGoogle.
     */
    private static GooglePlayPayAgent connect(GooglePlayPayAgent agent) {
        agent.init("");
        Host.waitUntil(() -> agent.hasConnectGoogle);
        return agent;
    }

    /**
     * Zero-padded ids, e.g. count 3 gives "gem_01,gem_02,gem_03".
     */
    private static String ids(int count) {
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            ids.add(String.format("gem_%02d", i));
        }
        return String.join(",", ids);
    }

    /** The JSON arrays that one Unity object received under one method. */
    private static List<JSONArray> arrays(String path, String method) {
        List<JSONArray> arrays = new ArrayList<>();
        for (String message : Host.received(path)) {
            // The "method [" prefix keeps only array payloads, so a plain-text reply such as
            // "recvProductInfoSuccess no new product to request" is skipped.
            if (message.startsWith(method + " [")) {
                try {
                    // Drops the method name and its space, e.g. "recvX [1]" becomes "[1]"; a parse
                    // failure fails the test.
                    arrays.add(new JSONArray(message.substring(method.length() + 1)));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return arrays;
    }

    private static List<Integer> sizes(List<JSONArray> arrays) {
        List<Integer> sizes = new ArrayList<>();
        for (JSONArray array : arrays) {
            sizes.add(array.length());
        }
        return sizes;
    }

    /**
     * Scans from the newest message back and parses the first one whose name matches as a JSON
     * object; it throws AssertionError when there is none.
     */
    private static JSONObject lastMessage(String method) throws Exception {
        List<String> messages = Host.received("PayAgent");
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).startsWith(method + " ")) {
                return new JSONObject(messages.get(i).substring(method.length() + 1));
            }
        }
        throw new AssertionError("no " + method);
    }

    private void fetch(String productIds) {
        connect(pay).callRequestProductInfo("1", productIds);
        Host.waitUntil(() -> pay.hasFetchProductFinish);
    }

    @Test
    public void productInfoGoesInBatchesOf15WithAClosingMarker() {
        // One id gives a single array of two entries: the product, then a closing marker with
        // isFinish true.
        fetch(ids(1));
        List<JSONArray> one = arrays("PayAgent", "recvProductInfoSuccess");
        assertEquals(Collections.singletonList(2), sizes(one));
        JSONObject product = one.get(0).optJSONObject(0);
        assertEquals("gem_01", product.optString("id"));
        assertEquals("$1.99", product.optJSONObject("metadata").optString("localizedPriceString"));
        assertTrue(one.get(0).optJSONObject(1).optBoolean("isFinish"));

        // Pairs of rows: an id count, then the batch sizes it must produce. Arrays hold at most 15
        // entries and the marker counts as one, so 15 ids give {15, 1} (the marker alone), 16 give
        // {15, 2} and 32 give {15, 15, 3}.
        int[][] expected = {{15}, {15, 1}, {16}, {15, 2}, {32}, {15, 15, 3}};
        for (int i = 0; i < expected.length; i += 2) {
            int count = expected[i][0];
            // A fresh agent per count, linked under its own path "Pay" + count so its batches
            // don't mix with another run's.
            GooglePlayPayAgent agent = new GooglePlayPayAgent();
            agent.onCreate();
            Host.link(agent, "Pay" + count, "{}");
            connect(agent).callRequestProductInfo("1", ids(count));
            Host.waitUntil(() -> agent.hasFetchProductFinish);
            List<Integer> want = new ArrayList<>();
            for (int size : expected[i + 1]) {
                want.add(size);
            }
            assertEquals(want, sizes(arrays("Pay" + count, "recvProductInfoSuccess")));
        }
    }

    private void turnOnPayInfoAsync() {
        // JSONObject.put declares a checked exception, hence the wrap; the load afterwards pushes
        // the changed config into the already running activity.
        Host.changeConfig(config -> {
            try {
                config.appParams.put("payInfoAsync", "true");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        SdkConfig.getInstance().load(controller.get());
    }

    @Test
    public void withPayInfoAsyncTheBatchesComeFromTheirOwnThread() throws Exception {
        turnOnPayInfoAsync();
        fetch(ids(16));
        // The batches are sent off the calling thread, so the test waits until both arrays have
        // arrived rather than relying on fetch() alone.
        Host.waitUntil(() -> arrays("PayAgent", "recvProductInfoSuccess").size() == 2);
        assertTrue(pay.payInfoAsync);
        assertEquals(Arrays.asList(15, 2), sizes(arrays("PayAgent", "recvProductInfoSuccess")));
    }

    @Test
    public void otherTypesWaitForTheNextType1CallAndCachedIdsAreSkipped() {
        // Type "0" only queues its ids: nothing is sent until the type "1" call below, which sends
        // gem_03, gem_01, gem_02 and the marker, four entries in one array.
        connect(pay).callRequestProductInfo("0", "gem_01,gem_02");
        idle();
        assertTrue(arrays("PayAgent", "recvProductInfoSuccess").isEmpty());
        pay.callRequestProductInfo("1", "gem_03");
        Host.waitUntil(() -> pay.hasFetchProductFinish);
        assertEquals(Collections.singletonList(4), sizes(arrays("PayAgent", "recvProductInfoSuccess")));

        // gem_01 is already cached, so only gem_05 is queued.
        pay.callRequestProductInfo("0", "gem_01,gem_05");
        assertEquals(1, pay.skuListCache.size());
        pay.callRequestProductInfo("1", "gem_06");
        Host.waitUntil(() -> arrays("PayAgent", "recvProductInfoSuccess").size() == 2);
        // The type "1" id comes first, then the queued gem_05, then the marker.
        JSONArray later = arrays("PayAgent", "recvProductInfoSuccess").get(1);
        assertEquals(3, later.length());
        assertEquals("gem_06", later.optJSONObject(0).optString("id"));
        assertEquals("gem_05", later.optJSONObject(1).optString("id"));

        // Every id is already known, so the reply is plain text with no array.
        pay.callRequestProductInfo("1", "gem_01,gem_06");
        assertEquals("recvProductInfoSuccess no new product to request", Host.received("PayAgent").get(Host.received("PayAgent").size() - 1));
    }

    @Test
    public void productInfoFailsWithoutAConnectionOrAKnownProduct() throws Exception {
        GooglePlayPayAgent fresh = new GooglePlayPayAgent();
        fresh.onCreate();
        Host.link(fresh, "Fresh", "{}");
        // Init alone, without waiting for the connection, makes the request answer "recvSdkNotInit
        // " with an empty body.
        fresh.init("");
        fresh.callRequestProductInfo("1", "gem_01");
        assertTrue(Host.received("Fresh").contains("recvSdkNotInit "));

        connect(pay).callRequestProductInfo("1", "nothing_sold_here");
        // Waits for the form with a JSON body, the one lastMessage() can parse.
        Host.waitUntil(() -> Host.received("PayAgent").stream().anyMatch(m -> m.startsWith("recvSdkNotInit {")));
        JSONObject notInit = lastMessage("recvSdkNotInit");
        assertEquals("", notInit.getString("code"));
        assertTrue(notInit.getBoolean("hasConnectGoogle"));
        // An unknown product leaves the fetch unfinished.
        assertFalse(pay.hasFetchProductFinish);
    }

    @Test
    public void payingAKnownProductRunsTheBillingFlowAndTheStoreAnswersUnpaid() throws Exception {
        fetch("gem_01");
        pay.callPay("order-1", "gem_01", "Gems", "1.99", "");
        // isPaying is set synchronously; the stub's USER_CANCELED answer on the looper clears it.
        assertTrue(pay.isPaying);
        Host.waitUntil(() -> !pay.isPaying);
        JSONObject cancel = lastMessage("recvPayCancel");
        // extra is itself a JSON string, so it is parsed a second time to read the response code.
        assertEquals(String.valueOf(BillingClient.BillingResponseCode.USER_CANCELED), new JSONObject(cancel.getString("extra")).getString("code"));
        assertEquals("gem_01", pay.lastPruchaseId);
    }

    @Test
    public void anUnknownProductMendsTheFirstMissingStep() {
        pay.init("");
        pay.callPay("order-1", "gem_01", "Gems", "1.99", "");
        // Without a connection or fetched products, a payment is answered only with recvSdkNotInit
        // messages and never starts.
        assertEquals(Arrays.asList("recvSdkInitSuccess ", "recvSdkNotInit ", "recvSdkNotInit ", "recvSdkNotInit "),
                Host.received("PayAgent"));
        assertFalse(pay.isPaying);

        fetch("gem_01");
        pay.callPay("order-2", "gem_99", "Gems", "9.99", "");
        // Connected and fetched, a product missing from the catalogue asks Unity for product
        // infos.
        assertEquals("recvInitProductInfos ", Host.received("PayAgent").get(Host.received("PayAgent").size() - 1));

        pay.hasConnectGoogle = false;
        pay.callPay("order-3", "gem_99", "Gems", "9.99", "");
        // With the connection flag cleared, paying reconnects and the flag comes back.
        Host.waitUntil(() -> pay.hasConnectGoogle);

        pay.billingClient = null;
        pay.callPay("order-4", "gem_99", "Gems", "9.99", "");
        // With no billing client, paying builds a new one.
        assertNotNull(pay.billingClient);
    }

    @Test
    public void aPaidPurchaseSucceedsAndConfirmingConsumesIt() throws Exception {
        fetch("gem_01");
        // hold makes the purchase one the stub can consume; GPA.3 below is not held, so its
        // consume fails.
        Purchase paid = hold(purchase("GPA.1", "gem_01", "tok-1", Purchase.PurchaseState.PURCHASED, "order-1"));
        deliver(pay.billingClient, BillingClient.BillingResponseCode.OK, Collections.singletonList(paid));
        idle();
        JSONObject success = lastMessage("recvPaySuccess");
        assertEquals("order-1", success.getString("orderId"));
        assertEquals("gem_01", success.getString("productId"));
        assertEquals("GPA.1", success.getString("channelOrderId"));
        assertEquals("tok-1", success.getString("purchaseToken"));

        // Confirming by the channel order id consumes the purchase and drops it from
        // oderId2Purchase.
        pay.callConfirmPaySuccess("GPA.1");
        idle();
        assertFalse(holds(paid));
        assertFalse(pay.oderId2Purchase.containsKey("GPA.1"));

        Purchase pending = purchase("GPA.2", "gem_01", "tok-2", Purchase.PurchaseState.PENDING, "order-2");
        deliver(pay.billingClient, BillingClient.BillingResponseCode.OK, Collections.singletonList(pending));
        idle();
        // A pending purchase is reported as a failure with an empty productId.
        assertEquals("", lastMessage("recvPayFail").getString("productId"));

        Purchase notHeld = purchase("GPA.3", "gem_01", "tok-3", Purchase.PurchaseState.PURCHASED, "order-3");
        deliver(pay.billingClient, BillingClient.BillingResponseCode.OK, Collections.singletonList(notHeld));
        idle();
        // The stub answers ITEM_NOT_OWNED for a token it does not hold, which reaches Unity as
        // recvPayFail carrying both order ids.
        pay.callConfirmPaySuccess("GPA.3");
        idle();
        JSONObject consumeFail = lastMessage("recvPayFail");
        assertEquals("order-3", consumeFail.getString("orderId"));
        assertEquals("GPA.3", consumeFail.getString("channelOrderId"));
    }

    @Test
    public void outOfAppPurchasesGoToUnityInBatchesAndCanBeConfirmedByToken() throws Exception {
        fetch("gem_01");
        List<Purchase> outOfApp = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            // A null order id marks these as bought outside the app.
            outOfApp.add(hold(purchase("GPA.o" + i, "gem_01", "tok-o" + i, Purchase.PurchaseState.PURCHASED, null)));
        }
        outOfApp.add(purchase("GPA.p", "gem_01", "tok-p", Purchase.PurchaseState.PENDING, null));
        deliver(pay.billingClient, BillingClient.BillingResponseCode.OK, outOfApp);
        idle();
        List<JSONArray> batches = arrays("PayAgent", "recvOutOfAppPurchases");
        // The 16 paid purchases give 15 + 1 with no closing marker, and the pending one is left
        // out.
        assertEquals(Arrays.asList(15, 1), sizes(batches));
        assertTrue(batches.get(0).getJSONObject(0).getBoolean("isOutOfAppPurchase"));
        assertEquals("", batches.get(0).getJSONObject(0).getString("orderId"));

        // Out-of-app purchases can be confirmed by purchase token; only that one is consumed.
        pay.callConfirmPaySuccess("tok-o3");
        idle();
        assertFalse(holds(outOfApp.get(3)));
        assertTrue(holds(outOfApp.get(4)));
    }

    @Test
    public void anItemAlreadyOwnedIsTakenFromTheStore() throws Exception {
        fetch("gem_01");
        hold(purchase("GPA.4", "gem_01", "tok-4", Purchase.PurchaseState.PURCHASED, "order-4"));
        pay.callPay("order-4", "gem_01", "Gems", "1.99", "");
        // Runs the cancel that launchBillingFlow posted before the ITEM_ALREADY_OWNED answer
        // arrives.
        idle();
        deliver(pay.billingClient, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null);
        idle();
        assertEquals("order-4", lastMessage("recvPaySuccess").getString("orderId"));
        // The owned item is taken from the store's held purchases and reported with its order id,
        // and lastPruchaseId is cleared.
        assertEquals("", pay.lastPruchaseId);
    }

    @Test
    public void aNewIntentWhilePayingRechecksTheUnfinishedPurchase() throws Exception {
        fetch("gem_01");
        pay.callPay("order-5", "gem_01", "Gems", "1.99", "");
        controller.newIntent(new Intent());
        // A new intent clears isPaying at once; the recheck's recvPayFail arrives once the looper
        // is idled.
        assertFalse(pay.isPaying);
        idle();
        assertTrue(Host.received("PayAgent").stream().anyMatch(m ->
                m.startsWith("recvPayFail ") && m.contains("\"productId\":\"gem_01\"")));
    }

    @Test
    public void restoreSendsTheHeldPurchasesInBatchesAndCanRunAgain() throws Exception {
        fetch("gem_01");
        pay.callRestoreAllUnConsumeProducts("");
        idle();
        List<JSONArray> none = arrays("PayAgent", "recvHistoryOrders");
        assertEquals(Collections.singletonList(1), sizes(none));
        // With nothing held, one entry alone answers: orderId "-1" and extra 0.
        assertEquals("-1", none.get(0).getJSONObject(0).getString("orderId"));
        assertEquals(0, none.get(0).getJSONObject(0).getInt("extra"));

        for (int i = 0; i < 20; i++) {
            hold(purchase("GPA.r" + i, "gem_01", "tok-r" + i, Purchase.PurchaseState.PURCHASED, "order-r" + i));
        }
        pay.callRestoreAllUnConsumeProducts("");
        idle();
        List<JSONArray> held = arrays("PayAgent", "recvHistoryOrders");
        // The first array is the earlier empty answer. Twenty purchases plus one final entry make
        // 21 entries, sent as 15 + 6; that final entry, index 5 of the last batch, carries 20 in
        // extra.
        assertEquals(Arrays.asList(1, 15, 6), sizes(held));
        assertEquals("order-r0", held.get(1).getJSONObject(0).getString("orderId"));
        assertEquals(20, held.get(2).getJSONObject(5).getInt("extra"));
        assertTrue(pay.hasSendPurchaseFinish);

        turnOnPayInfoAsync();
        connect(pay);
        // A task that blocks the agent's handler until the latch is released.
        CountDownLatch busy = new CountDownLatch(1);
        pay.handler.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        pay.callRestoreAllUnConsumeProducts("");
        idle();
        // Restore's sending waits behind the blocked handler, so after idling no new batch has
        // arrived.
        assertEquals(3, arrays("PayAgent", "recvHistoryOrders").size());
        busy.countDown();
        Host.waitUntil(() -> pay.hasSendPurchaseFinish);
        // Once released, the second restore sends the same 15 + 6 split.
        assertEquals(Arrays.asList(1, 15, 6, 15, 6), sizes(arrays("PayAgent", "recvHistoryOrders")));
    }
}
