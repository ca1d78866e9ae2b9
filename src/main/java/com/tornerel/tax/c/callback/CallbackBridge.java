/*
 * Pairs a request controller with one of its tasks, so the response handler can cast a plain HTTP
 * callback back to this type and reach both.
 */
package com.tornerel.tax.c.callback;

import com.tornerel.tax.c.http.HttpClient;

public class CallbackBridge implements HttpClient.Callback {
    public final RequestController controller;
    public final RequestController.Task2 task;

    public CallbackBridge(RequestController controller, RequestController.Task2 task) {
        this.controller = controller;
        this.task = task;
    }
}
