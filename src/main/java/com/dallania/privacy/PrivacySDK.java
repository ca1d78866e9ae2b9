/*
 * Runs the consent flow at app start. check either skips everything or shows a loading dialog
 * (only when no earlier consent is stored) and requests the agreement JSON from urlParam.
 * parseConfig copies the response into DialogInfo and protocolsDataJson, while compareVersion
 * matches the response id against the stored id to decide whether the dialog appears and whether
 * the JSON is cached. The dialog either stores consent and calls
 * SDKPrivacyActivity.getInstance().enterActivity() or ends the process; a failed fetch opens a
 * retry dialog that calls check again. State is shared through static settings, the singleton's
 * flags and the stored keys sp_privacy, current_id and privacyJson.
 */
package com.dallania.privacy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.pdns.DNSResolver;
import com.renvitix.sdk.agent.HttpDnsHelperUtil;
import com.dallania.privacy.https_task.RequestPrivacyInfo;
import com.dallania.privacyagent.R;
import com.dallania.sdkbridge.util.SPUtil;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacySDK extends SDKPrivacyActivity {

    /**
     * Static settings written only by init; urlParam and isUsePDns are handed to every
     * RequestPrivacyInfo task started here.
     */
    public static String urlParam;                //域名
    public static String gameId;               //游戏Id
    public static String distroId;              //渠道Id
    /**
     * Country and language come from the device locale when init runs, not from the caller.
     */
    public static String country;            //国家
    public static String language;           //语言
    public static String appVersion;      //应用版本
    public static boolean isUsePDns = false;      // 是否使用阿里HttpDNS解析Ip

    public boolean isOpenLog = false;              //是否开启Log
    /**
     * When true, check enters the app at once without a request, a dialog or any change to stored
     * state.
     */
    public boolean skipPrivacy = false;            // 是否跳过获取隐私协议窗口内容

    private final String TAG = "privacy";

    boolean isInit = false;
    /**
     * Set to true in getPrivacyData after a successful parse; showPrivacy draws the dialog only
     * when it is true and otherwise falls back to the cached JSON.
     */
    private boolean hasData; // 判断接口是否返回了数据
    /**
     * Result of compareVersion; parseConfig stores the raw response under privacyJson only when
     * this is true.
     */
    private boolean shouldSetCache;// 是否需要重新缓存协议信息到本地
    /**
     * Loaded from sp_privacy inside check; true means consent was stored earlier, which changes
     * compareVersion's rules and lets a failed fetch enter the app directly.
     */
    public boolean isCheckPrivacy = false;  // 是否需要走同意隐私协议的逻辑

    //单例
    static PrivacySDK instance;

    //SP存储隐私协议开关状态
    private final String SP_PRIVACY = "sp_privacy";
    //SP存储接口返回的id
    private final String CURRENT_ID = "current_id";
    private final String COUNTRY = "country";
    private final String LANGUAGE = "language";
    private int densityDpi;

    /**
     * Agreement entries from the last successful parse, each read for name, url and isAuthorized;
     * empty until a parse succeeds.
     */
    JSONArray protocolsDataJson = new JSONArray();

    private LoadingDialog loadingDialog;

    //获取隐私协议窗口内容,并设置是否缓存隐私协议版本id
    private boolean compareVersion(Context context, String tid, boolean mcv) {
        // Returns whether the response should be cached and sets shouldShowDialog. With earlier
        // consent and a stored id of 7: a response id of 7 returns false with no dialog. An id of
        // 8 with modalVisible false stores 8, keeps consent and shows nothing. An id of 8 with
        // modalVisible true stores 8, clears consent and shows the dialog. Without earlier consent
        // the id is always stored and the dialog always shows.
        String keyCurrentId = (String) SPUtil.get(context, CURRENT_ID, "0");
        if (isCheckPrivacy) {
            if(keyCurrentId == null || keyCurrentId.equals(tid)){
                shouldShowDialog  = false;
                return false;
            }
            //缓存id
            SPUtil.put(context, CURRENT_ID, tid);
            if (!mcv) {
                SPUtil.put(context, SP_PRIVACY, true);
                shouldShowDialog  = false;
            } else {
                SPUtil.put(context, SP_PRIVACY, false);
                shouldShowDialog  = true;
            }
            return true;
        } else {
            SPUtil.put(context, CURRENT_ID, tid);
            shouldShowDialog  = true;
            return true;
        }
    }

    /**
     * Read by getPrivacyData right after parseConfig to choose between the dialog and entering the
     * app.
     */
    private boolean shouldShowDialog = false;

    /**
     * Creates the shared instance lazily with a plain constructor; synchronized so concurrent
     * first calls get the same object.
     */
    public static synchronized PrivacySDK getInstance() {
        if (instance == null) {
            instance = new PrivacySDK();
        }
        return instance;
    }

    /**
     * 初始化View
     */
    private void initView(Context activity, Dialog show) {
        // Rebinds the shared view fields to the given dialog, so it must run for each new dialog
        // before any of those fields are used.
        tv_note = show.findViewById(R.id.tv_note);
        tv_privacy_tips = show.findViewById(R.id.tv_privacy_tips);
        tv_privacy_tips.setMovementMethod(ScrollingMovementMethod.getInstance());//使文本可以滚动
        leftButton = show.findViewById(R.id.btn_exit);
        setButtonFocusListener(activity, leftButton);
        rightButton = show.findViewById(R.id.btn_enter);
        setButtonFocusListener(activity, rightButton);
        rightButton.requestFocus();
        densityDpi = activity.getResources().getDisplayMetrics().densityDpi;
        // Low-density screens (1–199 dpi) get larger text, for example a title of 19 × 1.3 = 24.7
        // sp. fontScale is never set back to 1.0, so later dialogs keep the larger size.
        if(densityDpi>0 && (densityDpi < 200)){
            fontScale = 1.3f;
            tv_privacy_tips.setLineSpacing(6f,1f);
        }
        tv_note.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontScale*tv_note_default_size);
        // Uniform auto-sizing exists only from API 26; older devices keep the fixed title size set
        // just above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            tv_note.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }
        tv_privacy_tips.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontScale*tv_privacy_tips_default_size);
        leftButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontScale*leftButton_default_size);
        rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontScale*rightButton_default_size);
    }


    //解析接口返回的Json字符串
    private boolean parseConfig(Context context, String data) {
        // Returns false for empty data, or when any required key is missing or of the wrong type,
        // because the getter throws JSONException.
        if (TextUtils.isEmpty(data)) {
            return false;
        } else {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(data);
                JSONObject modalConfig = new JSONObject(jsonObject.getString("modalConfig"));
                // compareVersion runs before the remaining keys are read, so a later JSONException
                // still leaves the new id and the consent flag stored.
                shouldSetCache = compareVersion(context, jsonObject.getString("id"), modalConfig.getBoolean("modalVisible"));
                DialogInfo.protocolsDataJson = jsonObject.getJSONArray("agreements");
                // The instance copy is what setSpannedString and getPrivacyJsonInfo read.
                protocolsDataJson = DialogInfo.protocolsDataJson;
                DialogInfo.dialogTitle = modalConfig.getString("title");
                DialogInfo.dialogDesc = modalConfig.getString("text");
                DialogInfo.exitButton = modalConfig.getString("exitButton");
                DialogInfo.cancelButton = modalConfig.getString("cancelButton");
                DialogInfo.agreeButton = modalConfig.getString("agreeButton");
                DialogInfo.disagreeButton = modalConfig.getString("disagreeButton");
                DialogInfo.warningDesc = modalConfig.getString("warningDesc");
                DialogInfo.warningTitle = modalConfig.getString("warningTitle");
                DialogInfo.resetAndExitButton = modalConfig.getString("resetAndExitButton");
                // Caches the response only when compareVersion reported a new id or no earlier
                // consent; showPrivacy reads this copy when no fresh data exists.
                if (shouldSetCache)
                    SPUtil.put(context, "privacyJson", data);
            } catch (JSONException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads an asset file line by line and joins the lines without separators. After an
     * IOException it returns whatever was read, which may be empty.
     */
    public static String readLocalJson(Context context, String fileName) {
        StringBuilder builder = new StringBuilder();
        try {
            InputStream in = context.getResources().getAssets().open(fileName);
            InputStreamReader inn = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(inn);
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            inn.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * 设置协议Item的属性
     */
    private SpannableString setSpannedString(final Context context, String content) throws JSONException {
        // Returns null for empty content. Only entries with isAuthorized true become links, and
        // only at the first occurrence of their name. A missing isAuthorized counts as false and a
        // missing url as empty.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        SpannableString spannedContent = new SpannableString(content);
        // Each link gets blue colour, a size of 16 × fontScale dp and a click handler, all over
        // the same range.
        for (int i = 0; i < protocolsDataJson.length(); i++) {
            JSONObject protocolObject = protocolsDataJson.getJSONObject(i);
            boolean isCheck = protocolObject.optBoolean("isAuthorized");
            if (!isCheck) {
                continue;
            }
            final String finalName = protocolObject.getString("name");
            final String finalUrl = protocolObject.optString("url");
            try {
                // If the name does not occur, indexOf gives -1 and setSpan throws; the catch then
                // skips that entry, so it gets no link.
                int spanStart = content.indexOf(finalName);
                spannedContent.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorBlue)), spanStart, spanStart + finalName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                spannedContent.setSpan(new AbsoluteSizeSpan((int) (privacyText_deault_size*fontScale), true), spanStart, spanStart + finalName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                spannedContent.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("name", finalName);
                        intent.putExtra("url", finalUrl);
                        // An empty url shows the no-network toast instead of opening
                        // WebViewActivity.
                        if (TextUtils.isEmpty(finalUrl)) {
                            Toast.makeText(context, R.string.privacy_no_network_toast, Toast.LENGTH_SHORT).show();
                        } else {
                            context.startActivity(intent);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // The underline is removed, so a link stands out only by its colour.
                        ds.setUnderlineText(false);
                    }
                }, spanStart, spanStart + finalName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return spannedContent;
    }


    /**
     * 隐私协议检查逻辑
     */
    public void check(Context context) {
        // The ISP option of DNSResolver is turned on before entering the app on every path into
        // the app in this class.
        if (skipPrivacy) {
            DNSResolver.setIspEnable(true);
            SDKPrivacyActivity.getInstance().enterActivity();
            return;
        }

        // Only warns; the flow continues, and loadingDialog is created only by init.
        if(!isInit){
            Toast.makeText(context, "隐私协议SDK未初始化成功，请确认是否重写了SDKPrivacyActivity中的init方法,并调用了PrivacySDK.getInstance().init()", Toast.LENGTH_SHORT).show();
        }

        // Assigns isCheckPrivacy from storage and shows the loading dialog only when no consent is
        // stored yet.
        if (!(isCheckPrivacy = (boolean) SPUtil.get(context, SP_PRIVACY, false))) {
            loadingDialog.showLoadingDialog(context);
        }
        getPrivacyData(context);
    }

    /**
     * Log开关 方便调试
     */
    public void enableLog(String message){
        if(isOpenLog){
            Log.d(TAG, message);
        }
    }

    /**
     * 获取区域属性
     */
    public String getLocaleInfo(Context context, String attr) {
        // Returns the language or country of the first configured locale (locale list on API 24+,
        // single locale before). Any other attr returns an empty string.
        Locale locale;
        String result = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }

        // The key fields are final and initialised with constants, so Java accepts them as case
        // labels.
        switch (attr) {
            case LANGUAGE:
                result = locale.getLanguage();
                break;
            case COUNTRY:
                result = locale.getCountry();
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 从接口中获取数据
     */
    public void getPrivacyData(final Context context) {
        // Fetches the JSON asynchronously; onPostExecute chooses the next step. A parse with no
        // dialog needed enters the app, a parse with a dialog needed shows it, and a parse failure
        // shows the retry dialog.
        new RequestPrivacyInfo() {
            @Override
            protected void onPostExecute(String resultPrivacyJson) {
                enableLog("getPrivacyData: " + resultPrivacyJson);
                if (!TextUtils.isEmpty(resultPrivacyJson)) {
                    if (parseConfig(context, resultPrivacyJson)) {
                        hasData = true;
                        if(shouldShowDialog){
                            showPrivacy(context);
                        } else {  //已经同意过隐私协议或已选择不需要显示
                            loadingDialog.dismiss();
                            DNSResolver.setIspEnable(true);
                            SDKPrivacyActivity.getInstance().enterActivity();
                        }
                    } else { //解析失败
                        Toast.makeText(context, R.string.privacy_get_data_error, Toast.LENGTH_SHORT).show();
                        showNoNetWorkDialog(context);
                    }
                } else { // 联网接口请求失败
                    // When the request fails and consent was stored earlier, the app is entered
                    // without showing any dialog.
                    if(isCheckPrivacy){ //曾经同意过隐私协议
                        loadingDialog.dismiss();
                        DNSResolver.setIspEnable(true);
                        SDKPrivacyActivity.getInstance().enterActivity();
                        return;
                    }

                    // A failed request without earlier consent shows a toast and the retry dialog.
                    Toast.makeText(context, R.string.privacy_get_data_error, Toast.LENGTH_SHORT).show();
                    showNoNetWorkDialog(context);
                }
            }
        }.startRequestPrivacyTask(urlParam, isUsePDns);
    }

    /**
     * 从接口中获取数据
     */
    public void getPrivacyDataWithoutDialog(final Context context) {
        // Sends the raw response, which may be empty, to the Unity object AgentHub without parsing
        // it or touching stored state.
        new RequestPrivacyInfo() {
            @Override
            protected void onPostExecute(String resultPrivacyJson) {
                UnityPlayer.UnitySendMessage("AgentHub", "recvDisAgreePrivacy", resultPrivacyJson);
            }
        }.startRequestPrivacyTask(urlParam, isUsePDns);
    }


    /**
     * Rebound by initView to the views of whichever dialog was built last.
     */
    TextView tv_note, tv_privacy_tips;
    Button leftButton, rightButton;
    float fontScale = 1.0f;
    /**
     * Base text sizes in sp; each is multiplied by fontScale when applied.
     */
    int tv_note_default_size = 19,
    tv_privacy_tips_default_size = 16,
    leftButton_default_size = 16,
    rightButton_default_size = 16,
    privacyText_deault_size = 16;

    @Override
    protected void onDestroy() {
        // loadingDialog is null until init runs, hence the check.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Returns the JSON text of the entry whose name matches. Without a break the last match wins;
     * no match returns an empty string, and an entry without a name throws.
     */
    public String getPrivacyJsonInfo(String name) throws JSONException {
        String result = "";
        for (int i = 0; i < protocolsDataJson.length(); i++) {
            JSONObject protocolObject = protocolsDataJson.getJSONObject(i);
            String res = protocolObject.getString("name");
            if (res.equals(name)) {
                result = protocolObject.toString();
            }
        }
        return result;
    }

    public String getProtocolsJson(Context context) {
        // Returns the JSON cached by parseConfig, or an empty string if nothing has been cached.
        return (String) SPUtil.get(context, "privacyJson", "");
    }

    public void setButtonFocusListener(final Context context, final Button button) {
        // Focusable in touch mode, so a tap also moves focus; the focused button turns orange and
        // the other one gray.
        button.setFocusableInTouchMode(true);
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button.setTextColor(context.getResources().getColor(R.color.colorOrange));
                } else
                    button.setTextColor(context.getResources().getColor(R.color.colorGray));
            }
        });
    }

    /**
     * Must run before check, because check and both dialogs use loadingDialog, which is created
     * only here.
     */
    public void init(Context context, String urlParam, String gameId,
                       String distroId, String appVersion, boolean isUsePDns) {
        PrivacySDK.urlParam = urlParam;
        PrivacySDK.gameId = gameId;
        PrivacySDK.distroId = distroId;
        PrivacySDK.country = getLocaleInfo(context, COUNTRY);
        PrivacySDK.language = getLocaleInfo(context, LANGUAGE);
        PrivacySDK.appVersion = appVersion;
        PrivacySDK.isUsePDns = isUsePDns;
        this.isInit = true;
        loadingDialog = new LoadingDialog(context);
        enableLog(String.format("init Params urlParam = %s,gameId = %s,distroId = %s,country = %s," +
                        " language = %s,appVersion = %s,usPDns = %s",
                urlParam,gameId,distroId,country,language,appVersion,isUsePDns));
    }

    /**
     * Also switches logging in HttpDnsHelperUtil.
     */
    public void isOpenLog(boolean open) {
        this.isOpenLog = open;
        HttpDnsHelperUtil.isOpenLog = open;
    }

    public void setSP_PRIVACY(Context context, boolean agreed) {
        SPUtil.put(context, SP_PRIVACY, agreed);
    }

    /**
     * 显示隐私协议弹框
     */
    public void showPrivacy(final Context context) {
        // A one-element array, so the click listener can change the flag between clicks; it
        // records that the warning screen is showing.
        final boolean finalCanExit[] = {false};
        if (hasData) {
            final PrivacyDialog show = new PrivacyDialog(context);
            initView(context, show);
            tv_note.setText(DialogInfo.dialogTitle);
            leftButton.setText(DialogInfo.exitButton);
            rightButton.setText(DialogInfo.agreeButton);
            // With stored consent the dialog works as a withdrawal screen: the left button cancels
            // and gets focus, and the right button starts withdrawal.
            if ((boolean) SPUtil.get(context, SP_PRIVACY, false)) {
                leftButton.setText(DialogInfo.cancelButton);
                leftButton.requestFocus();
                rightButton.setText(DialogInfo.disagreeButton);
            }
            show.show();
            loadingDialog.hideLoadingDialog();
            // The appended newline keeps the text non-empty, so setSpannedString returns null only
            // if it throws.
            String allTips = DialogInfo.dialogDesc + "\n";
            SpannableString spannedString = null;
            try {
                spannedString = setSpannedString(context, allTips);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // LinkMovementMethod is needed for ClickableSpan clicks and replaces the scrolling
            // method set in initView; it extends ScrollingMovementMethod, so the text still
            // scrolls.
            tv_privacy_tips.setHighlightColor(Color.TRANSPARENT);
            tv_privacy_tips.setMovementMethod(LinkMovementMethod.getInstance());
            tv_privacy_tips.setText(spannedString);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With stored consent this only closes the dialog; without it, it stores
                    // refusal and ends the process.
                    if ((boolean) SPUtil.get(context, SP_PRIVACY, false)) {
                        show.dismiss();
                    } else {
                        show.dismiss();
                        setSP_PRIVACY(context, false);
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            });
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first click with stored consent swaps in the warning title, text and
                    // reset button; the second click carries out the withdrawal.
                    if ((boolean) SPUtil.get(context, SP_PRIVACY, false)) {
                        if (!finalCanExit[0]) {
                            tv_note.setText(DialogInfo.warningTitle);
                            tv_note.setTextColor(context.getResources().getColor(R.color.colorRed));
                            tv_privacy_tips.scrollTo(0, 0);
                            tv_privacy_tips.setText(DialogInfo.warningDesc);
                            rightButton.setText(DialogInfo.resetAndExitButton);
                            finalCanExit[0] = true;
                        } else {
                            show.dismiss();
                            setSP_PRIVACY(context, false);

                            UnityPlayer.UnitySendMessage("AgentHub", "recvDisAgreePrivacy", "");

                            // After storing refusal and notifying AgentHub with an empty message,
                            // the process ends 1000 ms later on this thread's looper.
                            Handler handler = new Handler();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    System.exit(0);
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            };
                            handler.postDelayed(runnable, 1000);
                        }
                    } else {
                        // Without earlier consent this is the agree button: it stores consent and
                        // enters the app.
                        show.dismiss();
                        setSP_PRIVACY(context,true);
                        DNSResolver.setIspEnable(true);
                        SDKPrivacyActivity.getInstance().enterActivity();
                    }
                }
            });
        } else { //无数据时尝试读取缓存
            // Without fresh data, the JSON cached under privacyJson is parsed and showPrivacy
            // calls itself with hasData set to the result; after a successful parse that call
            // draws the dialog from the cached text.
            String previousJson = (String) SPUtil.get(context, "privacyJson", "");
            if (!"".equals(previousJson)) {
                boolean parse = parseConfig(context, previousJson);
                if (!hasData){
                    hasData = parse;
                    showPrivacy(context);
                }
            } else {
                // Nothing is cached, so only a toast appears and no dialog opens.
                Toast.makeText(context, R.string.privacy_no_network_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 联网获取数据失败，提示联网
     */
    public void showNoNetWorkDialog(final Context context) {
        // Returns without building the dialog when there is no context or the activity is already
        // finishing.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        final PrivacyDialog show = new PrivacyDialog(context);
        initView(context, show);
        tv_note.setText(R.string.privacy_warning_title);
        tv_note.setTextColor(Color.RED);
        leftButton.setText(R.string.privacy_exit);
        setButtonFocusListener(context, leftButton);
        rightButton.setText(R.string.privacy_retry);
        setButtonFocusListener(context, rightButton);
        rightButton.requestFocus();
        tv_privacy_tips.setText(R.string.privacy_no_network_desc);
        show.show();
        loadingDialog.hideLoadingDialog();
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show.dismiss();
                // Exit ends the process at once without storing anything.
                System.exit(0);
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show.dismiss();
                // Retry dismisses this dialog and runs check again, which starts a new request.
                check(context);
                loadingDialog.showLoadingDialog(context);
            }
        });
    }



}
