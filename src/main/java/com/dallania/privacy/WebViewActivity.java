/*
 * Shows one agreement text in a scrollable TextView. The name, url and key arrive as intent
 * extras, the url is fetched with RequestPrivacyInfo, and the body part of the response is
 * rendered with Html.fromHtml, or a no-network toast appears when the response is empty. The close
 * button has focus and finishes the activity.
 */
package com.dallania.privacy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallania.privacy.https_task.RequestPrivacyInfo;
import com.dallania.privacyagent.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewActivity extends Activity {
    private final String TAG = "privacy";
    private Activity mActivity;
    TextView textView;
    private FrameLayout web_view_container;
    private Button closeButton;
    String content = "";
    String url = "";
    String name = "";
    String key = "";
    /**
     * 获取Body对应的内容
     */
    public static String getBody(String html) {
        // The greedy pattern matches case-insensitively from the first <body tag to the last
        // </body>. group() returns that whole match, tags included, and input with no match is
        // returned unchanged.
        String reg = "<body[^>]*>([\\s\\S]*)<\\/body>";//[\s\S]用于匹配包括换行在内的任意字符
        Pattern pattern = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);//忽略大小字母
        Matcher matcher = pattern.matcher(html);
        if(matcher.find()) {
            return matcher.group();//获取过滤后的数据
        }
        return html;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        mActivity = this;
        Intent info = getIntent();
        if (info != null) {
            name = getStringExtraByName(info, "name");
            url = getStringExtraByName(info, "url");
            key = getStringExtraByName(info, "key");
        }
        initView();
        new RequestPrivacyInfo(){

            @Override
            protected void onPostExecute(String resultPrivacyJson) {
                if(!TextUtils.isEmpty(resultPrivacyJson)){
                    // getBody never returns empty for non-empty input, so the else branch cannot
                    // be reached here.
                    if (!TextUtils.isEmpty(getBody(resultPrivacyJson))){
                        content = getBody(resultPrivacyJson);
                    }else{
                        content = resultPrivacyJson;
                    }
                    // Every image in the HTML is drawn as the dialog_privacy_bg drawable at its
                    // intrinsic size, whatever its source.
                    Spanned html = Html.fromHtml(content, new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                            Drawable drawable = getResources().getDrawable(R.drawable.dialog_privacy_bg);
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
                            return drawable;
                        }

                    }, null);
                    textView.setText(html);
                } else {
                    Toast.makeText(mActivity, R.string.privacy_no_network_toast, Toast.LENGTH_SHORT).show();
                }
            }
        }.startRequestPrivacyTask(url,PrivacySDK.isUsePDns);
    }

    /**
     * Returns an empty string when the extra is missing or reading it throws, so later code never
     * sees null from this path.
     */
    private String getStringExtraByName(Intent info, String name) {
        try {
            if (info.hasExtra(name)) {
                return info.getStringExtra(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void initView() {
        closeButton = findViewById(R.id.web_view_close_button);
        closeButton.setFocusable(true);
        closeButton.requestFocus();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        web_view_container = findViewById(R.id.web_view_container);
        textView = findViewById(R.id.web_view_textview);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the container's children when the activity is destroyed.
        web_view_container.removeAllViews();
    }
}
