/*
 * Runs one queued request on a pool thread. GET is performed inline with HttpURLConnection:
 * headers are applied, the connection opened and the result passed to
 * HttpRequestImpl.handleResponse. Any exception goes to the request's onFailure. POST is handed to
 * HttpRequest.post, and any other method does nothing.
 */
package com.tornerel.tax.c.http;

import android.util.Log;

import com.tornerel.tax.crypto.Decryptor;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public class HttpRequestTask implements Runnable {

    public final HttpRequest request;

    public HttpRequestTask(HttpRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        final HttpRequest self = request;
        final HttpRequest.RequestCallback impl = self.requestImpl;
        // These casts assume HttpClient built the request with an HttpRequestImpl. Any other
        // RequestCallback throws here, before the try block, so the error escapes to the executor.
        final HttpRequest.RequestCallback.Method method = ((HttpRequestImpl) impl).method;
        if (method == HttpRequest.RequestCallback.Method.GET) {
            try {
                final String url = ((HttpRequestImpl) impl).url;
                Log.d(self.tag, 
                              Decryptor.decrypt(new byte[]{}, new byte[]{
                        49, 120})
                              + url);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod(Decryptor.decrypt(new byte[]{}, new byte[]{
                        -42, 52}));
                // The timeout is stored in seconds and converted to milliseconds, e.g. 15 becomes
                // 15000. A value of 0 means no timeout, and a negative one throws
                // IllegalArgumentException into the catch below.
                conn.setConnectTimeout(((HttpRequestImpl) self.requestImpl).timeout * 1000);
                conn.setReadTimeout(((HttpRequestImpl) self.requestImpl).timeout * 1000);
                final Map<String, String> headers = ((HttpRequestImpl) self.requestImpl).headers;
                // Null or empty header maps are skipped. Each key sets its header once, replacing
                // any default value.
                if (headers != null && !headers.isEmpty()) {
                    final Set<String> keys = headers.keySet();
                    for (String key : keys) {
                        conn.setRequestProperty(key, headers.get(key));
                    }
                }
        
                conn.connect();
        
                int status = conn.getResponseCode();
                // Any 2xx or 3xx status passes true, e.g. 204 or 302, and 404 passes false.
                // handleResponse reads the status itself to decide the outcome.
                if (status >= HttpURLConnection.HTTP_OK
                   && status < HttpURLConnection.HTTP_BAD_REQUEST) {
                    ((HttpRequestImpl) self.requestImpl).handleResponse(conn, true);
                } else {
                    ((HttpRequestImpl) self.requestImpl).handleResponse(conn, false);
                 
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
                // Passes null because no usable connection exists once an exception is caught
                // here.
                self.onFailure(null);
            }
        } else if (method == HttpRequest.RequestCallback.Method.POST) {
            HttpRequest.post(self);
        }
    }
}
