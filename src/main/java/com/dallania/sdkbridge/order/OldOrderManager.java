package com.dallania.sdkbridge.order;

import com.dallania.sdkbridge.util.SharedPreferencesUtil;
import com.unity3d.player.UnityPlayer;

/**
 * Orders that an earlier version of the game left on the device.
 */
public class OldOrderManager {
    public static String getOrderList() {
        String orders = SharedPreferencesUtil.getSharedPreferences(UnityPlayer.currentActivity, "old_order", "order_list");
        return orders == null ? "" : orders;
    }
}
