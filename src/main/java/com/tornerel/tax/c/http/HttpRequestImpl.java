/*
 * Carries one request's method, URL, body, headers, timeout in seconds and callback, and turns the
 * finished connection into a result for the controller's task. A 200 response has its body read
 * and counts as success, and a 204 also counts as success. Any other status, a null connection or
 * an exception while reading reports the status to the controller and a failure to the task.
 */
package com.tornerel.tax.c.http;

import com.tornerel.tax.crypto.Decryptor;
import com.tornerel.tax.c.callback.CallbackBridge;
import com.tornerel.tax.c.callback.RequestController;
import com.tornerel.tax.core.common.IoUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Map;

public class HttpRequestImpl implements HttpRequest.RequestCallback {
    public final Method method;
    public final String url;
    public final byte[] body;
    public final Map<String, String> headers;
    public final int timeout;
    public final HttpClient.Callback callback;

    public HttpRequestImpl(Method method,
                              String url,
                              byte[] body,
                              Map<String, String> headers,
                              int timeout,
                              HttpClient.Callback callback) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.timeout = timeout;
        this.callback = callback;
    }

    public void handleResponse(HttpURLConnection conn, boolean success) {
        // -1 means no status was obtained. It stays when conn is null or getResponseCode throws,
        // and it leads to the error path.
        int status = -1;
        if (conn != null) {
            try {
                status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    // The body is drained and decoded, but the result is not used here; only
                    // reading it without an exception matters before success is reported.
                    InputStream stream = HttpRequest.getInputStream(conn);
                    IoUtil.copy(stream, Charset.forName(Decryptor.decrypt(new byte[]{}, new byte[]{
                            -91, -13})));
                    if (callback != null) {
                        ((RequestController.ReportTask) ((CallbackBridge) callback).task).onResult(true);
                    }
                    // Returning here keeps the shared path below from reporting a second result
                    // for the same task.
                    return;
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
        if (callback != null) {
            CallbackBridge bridge = (CallbackBridge) callback;
            // 204 arrives here because only 200 takes the body-reading branch, yet it is still
            // reported as success.
            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                ((RequestController.ReportTask) bridge.task).onResult(true);
            } else {
                RequestController.reportError(bridge.controller,
                        Decryptor.decrypt(new byte[]{}, new byte[]{}) + status);
                ((RequestController.ReportTask) bridge.task).onResult(false);
            }
        }
    }

}
