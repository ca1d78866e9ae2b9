/*
 * Resolves the URL's host through DNSResolver, swaps the resulting IPv4 address into the URL and
 * sends a GET carrying the game's identifiers as x- headers. A 200 body is read line by line and
 * joined; any other status or any exception yields an empty string, so callers see a single
 * failure value. isOpenLog gates only the debug line with host and address.
 */
package com.renvitix.sdk.agent;

import android.util.Log;

import com.alibaba.pdns.DNSResolver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends the privacy request to the address that DNSResolver gives for the URL's host. The host
 * name stays in the Host header and in the https certificate check.
 */
public class HttpDnsHelperUtil {
    public static boolean isOpenLog = false;
    private static final String TAG = "HttpDnsUtil";
    private static HttpDnsHelperUtil instance;
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    int timeOut = 5000;

    /**
     * Lazy creation; synchronized so concurrent first calls cannot build two instances.
     */
    public static synchronized HttpDnsHelperUtil getInstance() {
        if (instance == null) {
            instance = new HttpDnsHelperUtil();
        }
        return instance;
    }

    /**
     * params are ordered as RequestPrivacyInfo.startRequestPrivacyTask passes them: 2 gameId,
     * 3 distroId, 4 country, 5 language, 6 appVersion. Returns "" on any failure.
     */
    public String privacyByDns(String strUrl, String[] params) {
        try {
            URL url = new URL(strUrl);
            final String host = url.getHost();
            String ip = DNSResolver.getInstance().getIPV4ByHost(host);
            if (isOpenLog) {
                Log.d(TAG, "privacyByDns host = " + host + ", ip = " + ip);
            }
            // With no IPv4 answer the host name itself is used, which falls back to ordinary DNS.
            if (ip == null || ip.isEmpty()) {
                ip = host;
            }
            // Only the host is replaced; scheme, port and getFile(), which keeps both path and
            // query, carry over.
            URL ipUrl = new URL(url.getProtocol(), ip, url.getPort(), url.getFile());
            HttpURLConnection conn = (HttpURLConnection) ipUrl.openConnection();
            // The connection now names the address, so verification has to use the host captured
            // above.
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setHostnameVerifier((hostname, session) ->
                        HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session));
            }
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Host", url.getPort() == -1 ? host : host + ":" + url.getPort());
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            // An array with fewer than seven entries throws here and ends in the empty-string
            // result.
            conn.setRequestProperty("x-distro-id", params[3]);
            conn.setRequestProperty("x-game-id", params[2]);
            conn.setRequestProperty("x-game-version", params[6]);
            conn.setRequestProperty("x-game-lang", params[5]);
            conn.setRequestProperty("x-locale", params[4]);
            conn.setConnectTimeout(timeOut);
            conn.setReadTimeout(timeOut);
            conn.setUseCaches(false);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line body comes back joined on one line.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            conn.disconnect();
            return sb.toString();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return "";
        }
    }
}
