/*
 * Base class for payment agents: a purchase enters through callPay or pay, which asks the
 * subclass's isPayable and then runs either doPay or onUnPayable. Results go back out through
 * sendMessage, each under a "recv..." name, with a payload that joins the product id and order id
 * with semicolons and optionally appends a message or data. currentOrder and currentProductId are
 * static, so all agent instances share one pair. Nothing in this class assigns them, so the
 * getters return "" until other code sets them.
 */
package com.dallania.sdkbridge.pay;

import android.util.Log;

import com.dallania.sdkbridge.AndroidAgent;

public abstract class BasePayAgent extends AndroidAgent{
    /**
     * Payment channel codes numbered 1 to 8; this class itself never reads them.
     */
    public static int GOOGLE_PLAY = 1;
    public static int ALIPAY = 2;
    public static int E_BANK = 3;
    public static int TENCENT = 4;
    public static int CHINA_MOBILE = 5;
    public static int CHINA_UNICOM = 6;
    public static int CHINA_TELECOM = 7;
    public static int PAYPAL = 8;

    public static String currentOrder = "";
    public static String currentProductId = "";

    /**
     * Passes all five arguments unchanged to pay, so overriding pay also changes what callPay
     * does.
     */
    public void callPay(final String orderId, final String productId, final String productName, final String price, final String extra) {
        pay(orderId, productId, productName, price, extra);
    }

    /**
     * No-op by default; a subclass that supports product queries or order confirmation overrides
     * these.
     */
    public void callRequestProductInfo(String skuType, String productIdSet) {
    }

    public void callConfirmPaySuccess(final String orderString) {
    }

    public void pay(final String orderId, final String productId, final String productName, final String price, final String extra) {
        // The check runs before any payment work, so a subclass can refuse a product and report it
        // in onUnPayable without touching doPay.
        if (isPayable(productId)) {
            doPay(orderId, productId, productName, price, extra);
        } else {
            onUnPayable(productId);
        }
    }

    //是否允许支付
    public abstract boolean isPayable(String productId);

    //当支付不被允许时调用
    public abstract void onUnPayable(String productId);

    //执行支付
    public abstract void doPay(String orderId, String productId, String productName, String price, String extra);

    public void sendPayFail(String productId, String orderId, String msg) {
        // Example: productId "p1", orderId "o9" and msg null gives "p1;o9", while msg "timeout"
        // gives "p1;o9;timeout". A null id is concatenated as the text "null".
        String str = productId + ";" + orderId;
        if (msg != null) {
            str += ";" + msg;
        }
        Log.i("Unity", "sendPayFail: " + str);
        sendMessage("recvPayFail", str);
    }

    public void sendPaySuccess(String productId, String orderId, String data) {
        String str = productId + ";" + orderId;
        if (data != null) {
            str += ";" + data;
        }
        Log.i("Unity", "sendPaySuccess : " + str);
        sendMessage("recvPaySuccess", str);
    }

    public void sendPayUnknown(String productId, String orderId, String msg) {
        String str = productId + ";" + orderId;
        if (msg != null) {
            str += ";" + msg;
        }
        Log.i("Unity", "sendPayUnknown: " + str);
        sendMessage("recvPayUnknown", str);
    }

    public void sendPayCancel(String productId, String orderId, String msg) {
        String str = productId + ";" + orderId;
        if (msg != null) {
            str += ";" + msg;
        }
        Log.i("Unity", "sendPayCancel: " + str);
        sendMessage("recvPayCancel", str);
    }

    public void sendProductInfoFail(String info) {
        Log.i("sendProductInfoFail", info);
        sendMessage("recvProductInfoFail", info);
    }

    public void sendProductInfoSuccess(String productInfo) {
        Log.i("sendProductInfoSuccess", productInfo);
        sendMessage("recvProductInfoSuccess", productInfo);
    }

    public void sendInitProductInfos() {
        // Sends an empty payload, so the receiver gets only the notification itself.
        Log.i("sendInitProductInfos", "");
        sendMessage("recvInitProductInfos", "");
    }

    public void sendRestoreOrder(String productId, String orderString, String ext) {
        // The payload is productId and orderString joined by a semicolon, for example "p1;abc",
        // and unlike the pay results it is not logged.
        String str = productId + ";" + orderString;
        sendMessage("recvRestoreOrder", str);
    }

    public String getCurrentProductId() {
        return currentProductId;
    }

    public String getCurrentOrder() {
        return currentOrder;
    }
}
