/*
 * Tracks purchases in memory to warn about buying a one-time item twice. Product ids in
 * UNREPEATABLE_ITEMS may be bought only once, and sdkPurchaseSuccess records each bought id in
 * boughtItems. isRepeatBount combines the two lists. showDialog hands the user's choice to an
 * AlertHandler. Both lists are static and hold only what was added during the current process.
 */
package com.dallania.sdkbridge.pay.record;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class PayRecordManager {
    public static ArrayList<String> boughtItems = new ArrayList<>();
    public static ArrayList<String> UNREPEATABLE_ITEMS = new ArrayList<>();
    /**
     * Example: with "gem" in UNREPEATABLE_ITEMS this returns false until sdkPurchaseSuccess("gem")
     * has run, and true after that; ids not in UNREPEATABLE_ITEMS always give false.
     */
    public static boolean isRepeatBount(String itemId) {
        if (UNREPEATABLE_ITEMS.contains(itemId) && boughtItems.contains(itemId)) {
            return true;
        }
        return false;
    }

    public static void sdkPurchaseSuccess(String productId) {
        // The contains check keeps each id in the list at most once, however many times the
        // purchase succeeds.
        if (!boughtItems.contains(productId)) {
            boughtItems.add(productId);
        }
    }

    public static void showDialog(final AlertHandler handler) {
        // The dialog must be built on the UI thread, so the work is posted there from whatever
        // thread called. UnityPlayer.currentActivity must be set when both the call and the posted
        // run happen.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(UnityPlayer.currentActivity)
                        .setTitle("警告")
                        .setMessage("系统检测到该物品的购买记录。如果已经成功支付，请勿再次购买。您可以到订单恢复界面手动恢复订单或询问客服。")
                        .setPositiveButton("仍要购买", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.onContinuePurchase();
                            }
                        })
                        .setNegativeButton("恢复订单", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.onCancelPurchase();
                            }
                        })
                        .show();
            }
        });
    }

    public interface AlertHandler {
        void onContinuePurchase();
        void onCancelPurchase();
    }
}
