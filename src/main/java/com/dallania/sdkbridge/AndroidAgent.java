/*
 * Base class for SDK agents that talk to one Unity object. callLinkAgent records that object's
 * path and the JSON parameters, and until then isLinked is false and sendMessage only logs.
 * onCreate stores the subclass's LifeCycleCallback and points it back at this agent.
 */
package com.dallania.sdkbridge;

import com.dallania.sdkbridge.util.LogUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidAgent {

    public LifeCycleCallback lifeCycleCallback;
    JSONObject sdkParams;
    private String _unityAgentPath;

    // Links this agent to its Unity counterpart and stores the SDK parameters
    private void callLinkAgent(String unityAgentPath, String jsonSdkParams) {
        _unityAgentPath = unityAgentPath;
        try {
            // If parsing fails, sdkParams keeps its earlier value (null at first) while the path
            // is already set, so the agent still counts as linked.
            sdkParams = new JSONObject(jsonSdkParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null here, so lifeCycleCallback stays null and the activity's forwarding loops skip
     * this agent.
     */
    protected LifeCycleCallback getLifeCycleCallback() {
        return null;
    }

    public void init(String config) {
        // Reports success to Unity at once with empty content; it is delivered only if the agent
        // is already linked.
        sendSdkInitSuccess("");
    }

    public boolean isLinked() {
        return _unityAgentPath != null && !_unityAgentPath.isEmpty();
    }

    public void onCreate() {
        lifeCycleCallback = getLifeCycleCallback();
        if (lifeCycleCallback != null) {
            lifeCycleCallback.agent = this;
        }
    }

    protected void runOnUiThread(Runnable run) {
        UnityPlayer.currentActivity.runOnUiThread(run);
    }

    public void sendMessage(String methodName, String methodParam) {
        if (isLinked()) {
            UnityPlayer.UnitySendMessage(_unityAgentPath, methodName, methodParam);
        } else {
            LogUtil.LogError("Unity", "Try sendMessage to UnityAgent before linked: " + this.getClass().getName());
        }
    }

    protected void sendSdkInitSuccess(String content) {
        sendMessage("recvSdkInitSuccess", content);
    }

    public void toast(String content) {
        // The current Unity activity must be a BasePlayerActivity for this cast; a null activity
        // skips the toast.
        BasePlayerActivity activity = (BasePlayerActivity) UnityPlayer.currentActivity;
        if(activity != null)
            activity.toast(content);

    }
}
