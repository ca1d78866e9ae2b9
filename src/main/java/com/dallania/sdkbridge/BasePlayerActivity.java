/*
 * Unity player activity that hosts the SDK agents and relays between them and the game. onCreate
 * loads SdkConfig and starts a thread running createAgents, which gathers account, pay, ad and
 * special agents through AgentFinder, substitutes a no-op agent for any empty category, publishes
 * the combined list and then notifies the AgentHub Unity object. Each forwarded lifecycle callback
 * except dispatchTouchEvent calls super first, then every agent whose lifeCycleCallback is set.
 * Game events from Unity replace the static userInfo and fan out to the special agents, and the
 * audio focus methods delegate to audioFocusAgent.
 */
package com.dallania.sdkbridge;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.Toast;

import com.android.unityengine.UnityPIayerNativeActivity;
import com.dallania.privacy.PrivacySDK;
import com.dallania.sdkbridge.account.BaseAccountAgent;
import com.dallania.sdkbridge.ad.BaseAdAgent;
import com.dallania.sdkbridge.audio.BaseAudioFocusAgent;
import com.dallania.sdkbridge.audio.IAudioFocusAgent;
import com.dallania.sdkbridge.config.SdkConfig;
import com.dallania.sdkbridge.config.UserInfo;
import com.dallania.sdkbridge.order.OldOrderManager;
import com.dallania.sdkbridge.pay.BasePayAgent;
import com.dallania.sdkbridge.report.BaseSpecialAgent;
import com.dallania.sdkbridge.util.AgentFinder;
import com.dallania.sdkbridge.util.JacksonUtil;
import com.dallania.sdkbridge.util.LogUtil;
import com.dallania.sdkbridge.util.NativeUtil;
import com.dallania.sdkbridge.util.PermissionUtil;
import com.dallania.sdkbridge.util.SPUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;

public class BasePlayerActivity extends UnityPlayerActivity implements IAudioFocusAgent {
    /**
     * Name of the Unity game object that the static sendMessage targets; agents instead send to
     * their own linked path.
     */
    private static final String GameObjectTag = "AgentHub";
    /**
     * Set in onCreate before the agent thread starts.
     */
    public static BasePlayerActivity mActivity;
    /**
     * Replaced wholesale by each role or game event from Unity, before the special agents are
     * notified.
     */
    public static UserInfo userInfo = new UserInfo();
    /**
     * Read by callCanShowExitDialog; nothing in this class sets it.
     */
    public static boolean canShowExitDialog = false;

    /**
     * The category lists start empty and are replaced by createAgents, so until then loops over
     * them, such as the special-agent events, do nothing.
     */
    protected ArrayList<BaseAccountAgent> accountAgents = new ArrayList<>();
    protected ArrayList<BasePayAgent> payAgents = new ArrayList<>();
    protected ArrayList<BaseAdAgent> adAgents = new ArrayList<>();
    protected ArrayList<BaseSpecialAgent> specialAgents = new ArrayList<>();
    /**
     * Written once from the agent thread and read on the main thread; volatile makes the finished
     * list visible to the lifecycle loops. Until then it is the initial empty list.
     */
    protected volatile ArrayList<AndroidAgent> agents = new ArrayList<>();
    protected HashSet<LifeCycleCallback> lifeCycles = new HashSet<>();
    protected BaseAudioFocusAgent audioFocusAgent;

    /**
     * Returns ANDROID_ID cached in SharedPreferences under "android_id". On the first call, or
     * while the cached value is empty, it reads Settings.Secure, stores the result and returns it;
     * later calls return the stored string.
     */
    public static String getAndroidID() {
        if (TextUtils.isEmpty((String) SPUtil.get(UnityPlayer.currentActivity, "android_id", ""))) {
            String ANDROID_ID = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            SPUtil.put(UnityPlayer.currentActivity, "android_id", ANDROID_ID);

            return ANDROID_ID;
        } else {
            return (String) SPUtil.get(UnityPlayer.currentActivity, "android_id", "");
        }
    }

    /**
     * Targets the AgentHub object whatever the link state of any agent.
     */
    public static void sendMessage(String functionName, String param) {
        UnityPlayer.UnitySendMessage(GameObjectTag, functionName, param);
    }

    @Override
    public void callAbandonAudioFocus() {
        LogUtil.Log("AudioTest", "调用了Activity的abandonAudioFocus");
        // audioFocusAgent is assigned at the end of createAgents, so this and the other audio
        // methods throw NullPointerException if called before then.
        getAudioFocusAgent().callAbandonAudioFocus();
    }

    public boolean callCanShowExitDialog() {//是否可以显示退出弹窗，如果可以显示则弹出退出弹窗

        // When the flag is set, every special agent is asked to show its dialog; the return value
        // tells Unity whether that happened, so it can handle exit itself otherwise.
        if (canShowExitDialog) {
            for (BaseSpecialAgent agent : specialAgents) {
                agent.callShowExitDialog();
            }
        }

        return canShowExitDialog;
    }

    public void callCreateRole(String jsonUserInfo) {//新建角色时调用
        // userInfo is replaced before the loop so agents that read it inside callCreateRole see
        // the new role. The enter-game, enter-server and level-up events keep the same order.
        userInfo = JacksonUtil.userInfoDataBind(jsonUserInfo);
        for (BaseSpecialAgent agent : specialAgents) {
            agent.callCreateRole();
        }
    }

    public void callEnterGame(String jsonUserInfo) {//进入游戏时调用
        userInfo = JacksonUtil.userInfoDataBind(jsonUserInfo);
        for (BaseSpecialAgent agent : specialAgents) {
            agent.callEnterGame();
        }
    }

    public void callEnterServer(String jsonUserInfo) {//进入服务器时调用
        userInfo = JacksonUtil.userInfoDataBind(jsonUserInfo);
        for (BaseSpecialAgent agent : specialAgents) {
            agent.callEnterServer();
        }
    }

    public String callGetChannelId() {//获取渠道ID
        String result = "";
        // The first non-empty answer wins in list order: agents returning "" and then "42" give
        // "42". If all are empty, or no agents exist yet, the result is "".
        for (BaseSpecialAgent agent : specialAgents) {
            result = agent.callGetChannelId();
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        }
        return "";
    }

    public String callGetChannelTag() {//获取渠道标签
        String result = "";
        // Same first-non-empty rule as callGetChannelId.
        for (BaseSpecialAgent agent : specialAgents) {
            result = agent.callGetChannelTag();
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        }
        return "";
    }

    public String callGetGameVersion() {
        String result = NativeUtil.getGameVersion(UnityPlayer.currentActivity);
        LogUtil.Log("test", "调用了设置游戏版本号，版本号为：" + result);
        return result;
    }

    public String callGetOldHistoryOrderList() {

        return OldOrderManager.getOrderList();
    }

    public String callGetPrivacyJsonInfo(String key) {
        String value = "";
        try {
            // A JSONException leaves value at the empty string, which is then returned.
            value = PrivacySDK.getInstance().getPrivacyJsonInfo(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public String callGetProduct() {
        return Build.PRODUCT;
    }

    public String callGetProtocolsJson() {
        return PrivacySDK.getInstance().getProtocolsJson(UnityPlayer.currentActivity);
    }

    @Override
    public void callInitAudioFocusAgent() {
        LogUtil.Log("AudioTest", "调用了Activity的initAudioFocusAgent");
        getAudioFocusAgent().callInitAudioFocusAgent();
    }

    /**
     * agents is filled on a background thread started in onCreate. A call before createAgents
     * finishes reaches no agent.
     */
    public void callInitSdk() {
        for (AndroidAgent agent : agents) {
            // With the base AndroidAgent.init each agent sends recvSdkInitSuccess to its own
            // linked object; unlinked agents only log an error.
            agent.init("");
        }
    }

    @Override
    public boolean callRequestAudioFocus() {
        LogUtil.Log("AudioTest", "调用了Activity的requestAudioFocus");
        return getAudioFocusAgent().callRequestAudioFocus();
    }

    public void callRoleLevelUp(String jsonUserInfo) {//角色升级后调用
        userInfo = JacksonUtil.userInfoDataBind(jsonUserInfo);
        for (BaseSpecialAgent agent : specialAgents) {
            agent.callRoleLevelUp();
        }
    }

    public void callSetGameVersion(String game_version) {
        LogUtil.Log("test", "调用了设置游戏版本号，版本号为：" + game_version);
        // Stored under "game_version" in SharedPreferences through SPUtil.
        SPUtil.put(UnityPlayer.currentActivity, "game_version", game_version);
    }

    public void callShowPrivacy() {//显示隐私弹窗
        PrivacySDK.getInstance().showPrivacy(UnityPlayer.currentActivity);
    }

    /**
     * Runs on the thread started in onCreate. Each category with no agent found gets one anonymous
     * agent whose methods do nothing, so after this point no category list is empty and
     * getDefaultAccountAgent returns non-null.
     */
    public void createAgents() {
        payAgents = AgentFinder.getAgents(BasePayAgent.class);
        if (payAgents.isEmpty()) {
            // This no-op pay agent reports every product as not payable.
            payAgents.add(new BasePayAgent() {

                @Override
                public void init(String agentTag) {

                }

                @Override
                public boolean isPayable(String productId) {
                    return false;
                }

                @Override
                public void onUnPayable(String productId) {

                }

                @Override
                public void doPay(String productId, String exchangeName, String amount, String nExchangeAmount, String agentTag) {

                }

                @Override
                public void callConfirmPaySuccess(String orderId) {

                }
            });
        }

        adAgents = AgentFinder.getAgents(BaseAdAgent.class);
        if (adAgents.isEmpty()) {
            // No-op ad agent: callIsAdReady returns false for every ad type, so no ad is shown
            // through it.
            adAgents.add(new BaseAdAgent() {

                @Override
                public void init(String agentTag) {

                }

                @Override
                public void callLoadAllAd(String callBackObjectName) {

                }

                @Override
                public void callLoadAd(String adType, String agentTag) {

                }

                @Override
                public boolean callIsAdReady(String adType, String agentTag) {
                    return false;
                }

                @Override
                public void callEntryAdScenario(String adType, String agentTag) {

                }

                @Override
                public void callShowAd(String adType, String agentTag) {

                }

                @Override
                public void callSetAdPersonalized(boolean isShow) {

                }
            });
        }

        accountAgents = AgentFinder.getAgents(BaseAccountAgent.class);
        if (accountAgents.isEmpty()) {
            accountAgents.add(new BaseAccountAgent() {

                @Override
                public void init(String agentTag) {

                }

                @Override
                public void callLogin(String agentTag) {

                }

                @Override
                public void callLogout(String agentTag) {

                }

                @Override
                public void callSwitchUser(String agentTag) {

                }

                @Override
                public void callVisitorBindAccount(String agentTag) {

                }
            });
        }

        specialAgents = AgentFinder.getAgents(BaseSpecialAgent.class);
        if (specialAgents.isEmpty()) {
            specialAgents.add(new BaseSpecialAgent() {

                @Override
                public void init(String agentTag) {

                }

                @Override
                public void callShowExitDialog() {

                }

                @Override
                public void callCreateRole() {

                }

                @Override
                public void callEnterServer() {

                }

                @Override
                public void callPrivacyAgree() {

                }

                @Override
                public void callReview() {

                }

                @Override
                public void callCustomerService(String openId) {

                }

            });
        }

        // Order is account, pay, ad, special. init and all forwarded events follow it, and
        // getAgent returns the first class-name match in it. The list is built apart and set
        // whole, so the main thread's loops see either no agent or all of them.
        ArrayList<AndroidAgent> created = new ArrayList<>();
        created.addAll(accountAgents);
        created.addAll(payAgents);
        created.addAll(adAgents);
        created.addAll(specialAgents);
        // Nulls are dropped only from the combined list; the category lists keep whatever
        // AgentFinder returned.
        for (Iterator<AndroidAgent> iterator = created.iterator(); iterator.hasNext(); ) {
            if (iterator.next() == null)
                iterator.remove();
        }
        agents = created;

        // Assigned after agents is published, so for a short time the agents are usable while the
        // audio methods would still find null.
        audioFocusAgent = new BaseAudioFocusAgent() {
        };

        // Sent last, so by the time Unity receives this both the agent list and the audio focus
        // agent are in place.
        sendMessage("recvAndroidAgentCreated", "");
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Agents see every touch before the view hierarchy does; nothing they return is used, and
        // the result comes from super.
        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.dispatchTouchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public AndroidAgent getAgent(String name) {
        for (AndroidAgent agent : agents) {
            // Matches the fully qualified runtime class name exactly, so a subclass does not match
            // its parent's name. With several instances of one class, the first in list order is
            // returned.
            if (agent.getClass().getName().equals(name)) {
                return agent;
            }
        }
        return null;
    }

    public BaseAudioFocusAgent getAudioFocusAgent() {
        return audioFocusAgent;
    }

    public BaseAccountAgent getDefaultAccountAgent() {
        // Empty only before createAgents has run; afterwards this is the first account agent,
        // found or fallback.
        if (accountAgents.isEmpty())
            return null;
        else
            return accountAgents.get(0);
    }

    public AndroidAgent getUnlinkAgent(String name) {
        for (AndroidAgent agent : agents) {
            // Skipping linked agents lets several instances of one class be linked in turn: with
            // two instances of X where the first is linked, this returns the second.
            if (agent.getClass().getName().equals(name) && !agent.isLinked()) {
                return agent;
            }
        }
        return null;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.onAttachedToWindow();
            }
        }
    }

    @Override
    public void onAudioFocusResult(String str) {
        LogUtil.Log("AudioTest", "调用了Activity的onAudioFocusResult,参数为：" + str);
        getAudioFocusAgent().onAudioFocusResult(str);
    }

    public void onBackPressed() {
        super.onBackPressed();
        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Unity is told of the change before the agents are.
        sendConfigurationChanged("");
        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.onConfigurationChanged(newConfig);
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, ahead of the Unity player's own setup.
        UnityPIayerNativeActivity.Init(this);
        super.onCreate(savedInstanceState);
        // Config is loaded after super.onCreate and before the agents are created on the
        // background thread.
        SdkConfig.getInstance().load(this);
        mActivity = this;
        LogUtil.ReadLogConfig(this);

        // Agent discovery runs off the main thread. Lifecycle events that arrive before it
        // finishes reach no agent.
        new Thread(new Runnable() {
            public void run() {
                createAgents();
            }
        }).start();
    }

    protected void onDestroy() {
        super.onDestroy();
        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.onDestroy();
            }
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.onNewIntent(intent);
            }
        }
    }

    protected void onPause() {
        super.onPause();
        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.onPause();
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtil handles the result before any agent sees it.
        PermissionUtil.onRequestPermissionsResult(BasePlayerActivity.this, requestCode, permissions, grantResults);

        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    protected void onRestart() {
        super.onRestart();
        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.onRestart();
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.onRestoreInstanceState(savedInstanceState);
            }
        }
    }

    protected void onResume() {
        super.onResume();
        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.onResume();
            }
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.onSaveInstanceState(outState);
            }
        }
    }

    protected void onStart() {
        super.onStart();
        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.onStart();
            }
        }
    }

    protected void onStop() {
        super.onStop();
        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.onStop();
            }
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        for (AndroidAgent agent : agents) {
            if (agent.lifeCycleCallback != null) {
                agent.lifeCycleCallback.onWindowFocusChanged(hasFocus);
            }
        }
    }

    public void sendConfigurationChanged(String content) {
        // Sent to AgentHub with the given content; onConfigurationChanged passes an empty string.
        sendMessage("recvConfigurationChanged", content);
    }

    public void sendConfirmExit(String content) {
        sendMessage("recvConfirmExit", content);
    }

    public void sendOnCreate(String content) {
        sendMessage("recvOnCreate", content);
    }

    public void toast(final int id) {
        // Posts to the UI thread, so both toast overloads may be called from any thread; this form
        // takes a string resource id.
        runOnUiThread(() -> Toast.makeText(UnityPlayer.currentActivity, id, Toast.LENGTH_SHORT).show());
    }

    public void toast(final String text) {
        runOnUiThread(() -> Toast.makeText(UnityPlayer.currentActivity, text, Toast.LENGTH_SHORT).show());
    }
}
