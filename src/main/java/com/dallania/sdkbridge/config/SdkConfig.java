/*
 * Holds the distribution config read from the asset distroConfig.bytes. The bytes are read as
 * ASCII, passed through CreptUtil.getDec, parsed as JSON, and copied into public fields by
 * initConfig. load runs at app start and throws on failure, while readConfigJson is the lazy path
 * used by preReadChannelParam and preReadParam when _configText is still null. preReadChannelParam
 * also merges the per-agent config arrays once and caches them in jsonArray, and getInstance hands
 * out one shared instance.
 */
package com.dallania.sdkbridge.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.dallania.sdkbridge.util.CreptUtil;
import com.dallania.sdkbridge.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfig {
    public JSONObject appParams;
    private JSONObject buildConfigJson;
    public String channelType;
    public String usePDns;

    public String distroId;
    private JSONObject distroConfigJson;
    public JSONObject subDistroIdGroup;
    public String distroName;
    private JSONObject gameConfigJson;
    public String gameId;
    public String version;
    /**
     * Stays true unless additionalRules contains showPrivacyPolicy.
     */
    public boolean usePrivacy = true;
    private static SdkConfig _instance;
    /**
     * Decoded config text. Null means it is not loaded or the last load failed, which makes the
     * preRead methods reload it.
     */
    String _configText;
    public ArrayList<String> tags = new ArrayList<String>();
    private Map<String,String> tempMap = new HashMap<String,String>();
    /**
     * Cache of merged agent configs. Empty means not merged yet, so a config with no agent entries
     * is merged again on every call.
     */
    JSONArray jsonArray= new JSONArray() ;
    private JSONObject additionalRulesJson;
    /**
     * Created on the first call and reused afterwards.
     */
    public static SdkConfig getInstance()
    {
        if(_instance==null)
        {
            _instance=new SdkConfig();
        }
        return _instance;
    }

    /**
     * Each getString, getJSONObject and getJSONArray throws JSONException when its key is missing,
     * so every key here except showPrivacyPolicy is required. The expected shape has top-level id,
     * version and distro. distro holds id, subDistroIds, name, buildConfig and additionalRules,
     * and buildConfig holds channelType, usePDns, tags and appParams.
     */
    private void initConfig() throws JSONException
    {
        gameConfigJson=new JSONObject(_configText);
        gameId=gameConfigJson.getString("id");
        version=gameConfigJson.getString("version");
        distroConfigJson=gameConfigJson.getJSONObject("distro");
        distroId=distroConfigJson.getString("id");
        subDistroIdGroup=distroConfigJson.getJSONObject("subDistroIds");
        distroName=distroConfigJson.getString("name");
        buildConfigJson=distroConfigJson.getJSONObject("buildConfig");
        additionalRulesJson=distroConfigJson.getJSONObject("additionalRules");
        channelType=buildConfigJson.getString("channelType");
        usePDns=buildConfigJson.getString("usePDns");
        if(additionalRulesJson.has("showPrivacyPolicy"))
        {
            usePrivacy =additionalRulesJson.getBoolean("showPrivacyPolicy");
        }
        JSONArray jsonArray =buildConfigJson.getJSONArray("tags");
        for (int i = 0; i < jsonArray.length(); i++) {
            tags.add(jsonArray.getString(i));
        }
        appParams=buildConfigJson.getJSONObject("appParams");
    }

    /**
     * Concatenates two arrays of JSON objects by joining their string forms and reparsing.
     * Example: mData [{"a":1}] and bData [{"b":2},{"c":3}] give [{"a":1},{"b":2},{"c":3}]. With
     * mData empty the separating comma is skipped and the result is [{"b":2}], and two empty
     * inputs give []. An element that is not an object, or a null argument, ends in null.
     */
    public JSONArray joinJSONArray(JSONArray mData, JSONArray bData) {
        StringBuffer buffer = new StringBuffer();
        JSONArray object = new JSONArray();


        try {
            //拼接数组mData
            int mDataLen = mData.length();
            for (int i = 0; i < mDataLen; i ++) {

                JSONObject json = (JSONObject)mData.get(i);
                if (i == mDataLen - 1) {
                    buffer.append(json.toString());
                } else {
                    buffer.append(json.toString()).append(",");
                }
            }

            //拼接数组bData
            int bDataLen = bData.length();
            // Adds the comma between the two parts only when both of them contributed text.
            if (bDataLen > 0 && !TextUtils.isEmpty(buffer)) {
                buffer.append(",");
            }
            for (int i = 0; i < bDataLen; i ++) {
                JSONObject json = (JSONObject)bData.get(i);
                if (i == bDataLen - 1) {
                    buffer.append(json.toString());
                } else {
                    buffer.append(json.toString()).append(",");
                }
            }

            //转换为JSONArry
            buffer.insert(0, "[").append("]");
            object = new JSONArray(buffer.toString());

        } catch (Exception e) {
            return null;
        }
        return object;
    }


    public void load(Context context)
    {
        try {
            // Failures are wrapped in RuntimeException, so a missing or malformed config stops
            // BasePlayerApplication.onCreate.
            InputStream is = context.getAssets().open("distroConfig.bytes");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String text = new String(buffer, "ASCII");
            CreptUtil creptUtil=new CreptUtil();
            text=creptUtil.getDec(text);

            _configText =text;
            initConfig();
        } catch (IOException | JSONException e) {
            _configText = null;
            throw new RuntimeException(e);
        }
    }

    /**
     * Merges agent configs once, in the order account, pay, special, ad, and caches the result in
     * jsonArray. Returns the value from the last matching agent, or "" when there is none or the
     * config cannot be read.
     */
    public String preReadChannelParam(Context context, AndroidSdkType type, String parameterName)
    {
        try {
            if (_configText==null) {
                readConfigJson(context);
            }
        }   catch (IOException | JSONException e) {
            e.printStackTrace();
            return "";
        }
        String channelParameter = "";
        try {
            if(jsonArray.length()==0)
            {
                String accountAgentConfigs = buildConfigJson.getString("accountAgentConfigs");

                String payAgentConfigs = buildConfigJson.getString("payAgentConfigs");

                String specialAgentConfigs = buildConfigJson.getString("specialAgentConfigs");

                String adAgentConfigs = buildConfigJson.getString("adAgentConfigs");

                JSONArray payJsonArray = stringToJSONArray(payAgentConfigs);
                JSONArray adJsonArray = stringToJSONArray(adAgentConfigs);

                JSONArray specialJsonArray = stringToJSONArray(specialAgentConfigs);

                JSONArray accountJsonArray = stringToJSONArray(accountAgentConfigs);

                jsonArray = joinJSONArray(accountJsonArray, payJsonArray);
                jsonArray = joinJSONArray(jsonArray, specialJsonArray);
                jsonArray = joinJSONArray(jsonArray, adJsonArray);
                // An entry that is not an object makes the merge null; nothing then matches.
                if (jsonArray == null) {
                    jsonArray = new JSONArray();
                }
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                // A missing androidAgentInfo, androidAgent or sdkParams throws JSONException. That
                // ends the scan, and the method returns whatever matched before it.
                String datasetType = jsonArray.getJSONObject(i).getJSONObject("androidAgentInfo").getString("androidAgent");
                // Compares the enum constant's name exactly with the androidAgent string.
                if (type.name().equals(datasetType)) {
                    JSONObject object = jsonArray.getJSONObject(i).getJSONObject("sdkParams");
                    if (object.has(parameterName)) {
                        channelParameter = object.getString(parameterName);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channelParameter;
    }

    /**
     * Returns the appParams value, "" when the key is absent, or null when loading or reading
     * fails. The stack trace is printed only when LogUtil.isShowLog is set, and an IOException is
     * dropped silently.
     */
    public String preReadParam(String key,Context context)
    {
        try {
            if (_configText==null) {
                readConfigJson(context);
            }
            if(appParams.has(key))
            {
                return appParams.getString(key);
            }
            return "";
        } catch (JSONException e) {
            if(LogUtil.isShowLog) {
                e.printStackTrace();
            }

        }catch (IOException e) {
        }
        return null;
    }

    /**
     * Only opening the asset is retried, up to 3 times. The last IOException is rethrown. Text
     * that fails to parse is not kept.
     */
    void readConfigJson(Context context) throws IOException, JSONException {
        AssetManager assetManager = context.getAssets();

        InputStream is = null;

        final int maxAttempts = 3;
        for (int i = 1; i <= maxAttempts; i++) {
            try {
                is = assetManager.open("distroConfig.bytes");
                break;
            } catch (IOException e) {
                if (i == maxAttempts) {
                    Log.e("Unity", "Failed to read config after " + maxAttempts + " tries.");
                    throw e;
                }
            }
        }

        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        String text = new String(buffer, "ASCII");
        CreptUtil creptUtil=new CreptUtil();
        text=creptUtil.getDec(text);

        _configText =text;
        try {
            initConfig();
        } catch (JSONException e) {
            // Clearing the text lets the next preRead call retry the load instead of relying on
            // fields that initConfig only partly set.
            _configText = null;
            throw e;
        }
    }

    public JSONArray stringToJSONArray(String str) throws JSONException {
        JSONArray temp = new JSONArray() ;
        // Null or empty text yields an empty array, so an agent group with no configs adds nothing
        // to the merge. Any other text must be a valid JSON array, or JSONException is thrown.
        if (TextUtils.isEmpty(str)) {
            return temp;
        }
        return new JSONArray(str);

    }
}
