/*
 * Queues HTTP POST requests on a shared pool kept in ThreadPoolHolder. post wraps its arguments in
 * an HttpRequestImpl inside a new HttpRequest and creates the pool on first use. It then submits
 * an HttpRequestTask that performs the call, and the callback is later consulted by the response
 * handler.
 */
package com.tornerel.tax.c.http;

import com.tornerel.tax.crypto.Decryptor;
import com.tornerel.tax.log.LogUtil;
import com.tornerel.tax.util.thread.ThreadPoolHolder;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpClient {

    /**
     * Marker with no methods. HttpRequestImpl casts each non-null callback to CallbackBridge, so
     * any other implementation throws ClassCastException when the response is handled.
     */
    public interface Callback {
    }

    /**
     * Synchronized on the class, so two first calls cannot both see a null executor and build two
     * pools.
     */
    public static synchronized void post(String requestUrl, Map<String, String> headers,
                            byte[] data,
                            int timeout,
                            final Callback callback) {
        HttpRequest.RequestCallback.Method method = HttpRequest.RequestCallback.Method.POST;
        final HttpRequest request = new HttpRequest();
        request.requestImpl = new HttpRequestImpl(method, requestUrl, data, headers, timeout,
                                                  callback);
        if (ThreadPoolHolder.executor == null) {
            LogUtil.d(
                    Decryptor.decrypt(new byte[]{
                          }, new byte[]{
                    }),
                         Decryptor.decrypt(new byte[]{
                          }, new byte[]{
                        -81, 62
                    })
                          + ThreadPoolHolder.corePoolSize
                          + Decryptor.decrypt(new byte[]{
                                -96
                    }, new byte[]{
                                -102, 94
                    })
                          + ThreadPoolHolder.maximumPoolSize);

            // With an unbounded queue the pool does not start threads beyond corePoolSize; extra
            // requests wait in the queue instead. Requests queued before a failing one still run
            // in order.
            ThreadPoolHolder.executor = new ThreadPoolExecutor(ThreadPoolHolder.corePoolSize,
                                                 ThreadPoolHolder.maximumPoolSize,
                                                 60,
                                                 TimeUnit.SECONDS,
                                                 new LinkedBlockingQueue<Runnable>());
        }
        ThreadPoolHolder.executor.execute(new HttpRequestTask(request));
    }

    static {
        Decryptor.decrypt(new byte[]{
              }, new byte[]{
              -84, -35});
    }
}
