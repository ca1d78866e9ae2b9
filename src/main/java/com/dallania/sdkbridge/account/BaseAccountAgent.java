/*
 * Base for account agents: subclasses implement login, switch-user and logout, and report outcomes
 * through the send* methods. Each send* method forwards a named recv* message and its payload
 * through the inherited sendMessage. The uid field holds the current user id on the Java side, and
 * the optional features default to no-ops.
 */
package com.dallania.sdkbridge.account;

import android.util.Log;

import com.dallania.sdkbridge.AndroidAgent;

public abstract class BaseAccountAgent extends AndroidAgent {
    public String uid = "";

    public boolean isCallLogin = false;

    public void sendLoginFail(String args) {
        this.sendMessage("recvLoginFail", args);
    }

    public void sendLogin(String args) {
        this.sendMessage("recvLogin", args);
    }

    /**
     * Also clears uid through setUid, which sends set_uid with an empty value right after
     * recvLogout.
     */
    public void sendLogout(String args) {
        this.sendMessage("recvLogout", args);
        setUid("", "");
    }

    public void sendSwitchUser(String args) {
        this.sendMessage("recvSwitchUser", args);
    }

    public void sendRealNameResult(String args) {
        Log.i("Unity", "sendRealNameResult" + args);
        this.sendMessage("recvRealNameResult", args);
    }

    public void sendAddition(String args) {
        Log.i("Unity", "sendAddition" + args);
        this.sendMessage("recvAddition", args);
    }

    public abstract void callLogin(String extra);

    public abstract void callSwitchUser(String extra);

    public abstract void callLogout(String extra);

    public void callShowAccountSetting() {
    }

    public void callRequestRealName() {
    }

    public void callRealNameAuth() {
    }

    public void callVisitorBindAccount(String extra) {
    }

    public void setUid(String logalUid, String extra) {
        this.uid = logalUid;
        this.sendMessage("set_uid", logalUid);
    }

    /**
     * Unlike setUid, this updates uid without sending set_uid.
     */
    public void callSetAndroidUid(String logalUid, String extra) {
        this.uid = logalUid;
    }

    public String getUid(String extra) {
        return this.uid;
    }

    public void callLoginConfirmSuccess(String userInfo, String message) {
    }
}
