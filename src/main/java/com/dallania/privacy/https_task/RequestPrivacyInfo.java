/*
 * Fetches privacy information from a URL on a background AsyncTask. startRequestPrivacyTask packs
 * the URL, the HTTP-DNS flag and five PrivacySDK static values into the task's string arguments.
 * doInBackground then either hands the whole array to HttpDnsHelperUtil or calls defaultRequest.
 * defaultRequest sends a GET carrying the same PrivacySDK values as headers and returns the
 * response body, or an empty string in every other case.
 */
package com.dallania.privacy.https_task;

import android.os.AsyncTask;
import android.util.Log;

import com.renvitix.sdk.agent.HttpDnsHelperUtil;
import com.dallania.privacy.PrivacySDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class RequestPrivacyInfo extends AsyncTask<String, Void, String> {

    private String TAG = "privacy";

    /**
     * Connect and read timeout in milliseconds, each applied separately; set it before the task is
     * started for a change to take effect.
     */
    int timeOut = 5000;

    @Override
    protected String doInBackground(String... strings) {
        // Arguments follow startRequestPrivacyTask's order: 0 is the URL, 1 is the flag as "true"
        // or "false", and 2 to 6 are gameId, distroId, country, language and appVersion. At least
        // two arguments are required.
        String strUrl = strings[0];
        // Only the exact string "true" selects the DNS path; "TRUE" or any other value takes the
        // plain request.
        boolean isHttpDns = strings[1].equals("true");
        if (isHttpDns) {
            // Receives the full argument array, so the PrivacySDK values travel along with the
            // URL.
            return HttpDnsHelperUtil.getInstance().privacyByDns(strUrl,strings);
        } else {
            return defaultRequest(strUrl);
        }
    }

    public String defaultRequest(String strlUrl) {
        PrivacySDK.getInstance().enableLog("do defaultRequest,strlUrl = " + strlUrl);
        try {
            // The https test must come before the http one, since every https URL also starts with
            // "http". Any other prefix falls through to the empty result at the end.
            if (strlUrl.startsWith("https")) {
                URL url = new URL(strlUrl);

                // TLS context with the platform's default trust managers
                SSLContext sc = SSLContext.getInstance("TLS");
                // Null arguments make init use the default key managers, trust managers and random
                // source.
                sc.init(null, null, null);
                // This replaces the default socket factory for every HttpsURLConnection opened
                // afterwards in the process, not just this one.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                if (conn != null) {
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-Type", "application/json; utf-8");
                    conn.setRequestProperty("x-distro-id", PrivacySDK.distroId);
                    conn.setRequestProperty("x-game-id", PrivacySDK.gameId);
                    conn.setRequestProperty("x-game-version", PrivacySDK.appVersion);
                    conn.setRequestProperty("x-game-lang", PrivacySDK.language);
                    conn.setRequestProperty("x-locale", PrivacySDK.country);
                    conn.setConnectTimeout(timeOut);
                    conn.setReadTimeout(timeOut);
                    conn.setUseCaches(false);
                    // Any status other than 200, including other 2xx codes, yields an empty
                    // string, the same result a failure gives.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                        BufferedReader reader = new BufferedReader(isr);
                        String line;
                        StringBuffer sb = new StringBuffer();
                        // readLine strips line endings, so a body of "a\nb" comes back as "ab".
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        isr.close();
                        reader.close();

                        conn.disconnect();
                        return sb.toString();
                    } else {
                        conn.disconnect();
                        return "";
                    }
                }
            } else if (strlUrl.startsWith("http")) {
                URL url = new URL(strlUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                if (conn != null) {
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-Type", "application/json; utf-8");
                    conn.setRequestProperty("x-distro-id", PrivacySDK.distroId);
                    conn.setRequestProperty("x-game-id", PrivacySDK.gameId);
                    conn.setRequestProperty("x-game-version", PrivacySDK.appVersion);
                    conn.setRequestProperty("x-game-lang", PrivacySDK.language);
                    conn.setRequestProperty("x-locale", PrivacySDK.country);
                    conn.setConnectTimeout(timeOut);
                    conn.setReadTimeout(timeOut);
                    conn.setUseCaches(false);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                        BufferedReader reader = new BufferedReader(isr);
                        String line;
                        StringBuffer sb = new StringBuffer();
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        isr.close();
                        reader.close();

                        conn.disconnect();
                        return sb.toString();
                    } else {
                        conn.disconnect();
                        return "";
                    }
                }
            }
        } catch (MalformedURLException e) {
            Log.w(TAG, e.toString());
        } catch (IOException e) {
            Log.w(TAG, e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, e.toString());
        } catch (KeyManagementException e) {
            Log.w(TAG, e.toString());
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        return "";
    }

    /**
     * An AsyncTask instance can be executed only once; a second call on the same object throws
     * IllegalStateException, so each request needs a new instance.
     */
    public void startRequestPrivacyTask(String strUrl, boolean isUseHttpDns) {
        PrivacySDK.getInstance();
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the serial executor. The flag is sent as "true" or "false" to
        // match doInBackground's check.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strUrl, String.valueOf(isUseHttpDns)
                , PrivacySDK.gameId
                , PrivacySDK.distroId
                , PrivacySDK.country
                , PrivacySDK.language
                , PrivacySDK.appVersion);
    }
}
