/*
 * Both directions carry arguments and answers as JSON text. A page call reaches BridgeInterface on
 * a JavaBridge thread, is posted to the main thread, runs the registered native handler and
 * answers through a _handleResponseFromNative script; a native call becomes a
 * _handleMessageFromNative script, and the page's answer returns through sendResponse to the
 * stored callback. BridgeClient clears bridgeReady when a page starts and injects BRIDGE_JS when
 * it finishes, and callHandler queues scripts in between. handlers, callbacks, waitingMessages and
 * bridgeReady have no locks; the posts from BridgeInterface keep page-originated work on the main
 * thread with the rest.
 */
package com.taldetor.webviewjsbridgex5;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson2.JSON;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An X5 WebView with a two-way bridge between native handlers and page handlers.
 * <p>
 * Page side (injected when a page finishes loading): {@code window.WVJBridge} with
 * {@code registerHandler(name, function (data, responseCallback) {...})} and
 * {@code callHandler(name, data, function (result) {...})}; the event
 * {@code WVJBridgeReady} is fired on {@code document} once it exists.
 * Native side: {@link #registerHandler} and {@link #callHandler}, both on the main thread.
 */
public class WVJBWebView extends WebView {
    /** Name of the Java object added with addJavascriptInterface. */
    public static final String INTERFACE_NAME = "WVJBInterface";
    /** Name of the window object the page uses. */
    public static final String BRIDGE_NAME = "WVJBridge";
    /** DOM event fired on document when the bridge is ready. */
    public static final String READY_EVENT = "WVJBridgeReady";

    /** The page side of the bridge. */
    public static final String BRIDGE_JS = ""
            + "(function () {\n"
            + "    if (window." + BRIDGE_NAME + ") {\n"
            + "        return;\n"
            + "    }\n"
            + "    var nativeBridge = window." + INTERFACE_NAME + ";\n"
            + "    var handlers = {};\n"
            + "    var waiting = {};\n"
            + "    var callbacks = {};\n"
            + "    var uniqueId = 0;\n"
            + "\n"
            + "    function toJson(value) {\n"
            + "        return JSON.stringify(value === undefined ? null : value);\n"
            + "    }\n"
            + "\n"
            + "    function deliver(handlerName, data, callbackId) {\n"
            + "        handlers[handlerName](data, function (result) {\n"
            + "            nativeBridge.sendResponse(callbackId, toJson(result));\n"
            + "        });\n"
            + "    }\n"
            + "\n"
            + "    window." + BRIDGE_NAME + " = {\n"
            + "        registerHandler: function (handlerName, handler) {\n"
            + "            handlers[handlerName] = handler;\n"
            + "            var messages = waiting[handlerName] || [];\n"
            + "            delete waiting[handlerName];\n"
            + "            for (var i = 0; i < messages.length; i++) {\n"
            + "                deliver(handlerName, messages[i].data, messages[i].callbackId);\n"
            + "            }\n"
            + "        },\n"
            + "        callHandler: function (handlerName, data, callback) {\n"
            + "            var callbackId = 'cb_' + (++uniqueId);\n"
            + "            if (typeof callback === 'function') {\n"
            + "                callbacks[callbackId] = callback;\n"
            + "            }\n"
            + "            nativeBridge.callHandler(handlerName, toJson(data), callbackId);\n"
            + "        },\n"
            + "        _handleMessageFromNative: function (handlerName, data, callbackId) {\n"
            + "            if (handlers[handlerName]) {\n"
            + "                deliver(handlerName, data, callbackId);\n"
            + "            } else {\n"
            + "                (waiting[handlerName] = waiting[handlerName] || [])\n"
            + "                        .push({data: data, callbackId: callbackId});\n"
            + "            }\n"
            + "        },\n"
            + "        _handleResponseFromNative: function (callbackId, data) {\n"
            + "            var callback = callbacks[callbackId];\n"
            + "            if (callback) {\n"
            + "                delete callbacks[callbackId];\n"
            + "                callback(data);\n"
            + "            }\n"
            + "        }\n"
            + "    };\n"
            + "\n"
            + "    var event = document.createEvent('Events');\n"
            + "    event.initEvent('" + READY_EVENT + "', false, false);\n"
            + "    document.dispatchEvent(event);\n"
            + "})();\n";

    /**
     * For a native call into the page, data is JSON.parse of what the page handler passed to its
     * callback, with undefined sent as null.
     */
    public interface WVJBResponseCallback<T> {
        void onResult(T data);
    }

    /**
     * Receives JSON.parse of the page's data whatever T declares, since generics are erased at
     * runtime. The page deletes its callback on the first answer, so later answers for the same
     * request are ignored.
     */
    public interface WVJBHandler<T, R> {
        void handler(T data, WVJBResponseCallback<R> callback);
    }

    /**
     * Posts JavaBridge-thread calls and responses to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One handler per name; registering a name again replaces the earlier handler.
     */
    private final Map<String, WVJBHandler<Object, Object>> handlers = new HashMap<>();
    /**
     * Callbacks waiting for a page answer, keyed by native_cb_ id and removed on first answer.
     */
    private final Map<String, WVJBResponseCallback<Object>> callbacks = new HashMap<>();
    /**
     * Scripts built while bridgeReady is false, sent in order by injectBridge.
     */
    private final List<String> waitingMessages = new ArrayList<>();
    private final BridgeClient bridgeClient = new BridgeClient();
    private WebViewClient appClient;
    /**
     * A new page loses window.WVJBridge, so this stays false from onPageStarted until
     * onPageFinished injects the script again.
     */
    private boolean bridgeReady = false;
    private int uniqueId = 0;

    public WVJBWebView(Context context) {
        super(context);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * JavaScript must be on for the bridge scripts; the interface is exposed to pages as
     * window.WVJBInterface, and super.setWebViewClient installs BridgeClient without touching
     * appClient.
     */
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new BridgeInterface(), INTERFACE_NAME);
        super.setWebViewClient(bridgeClient);
    }

    /**
     * Keeps the bridge's own client installed; the app's client gets the calls forwarded.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        // setWebViewClient(myClient) only stores myClient; BridgeClient stays installed and
        // forwards just five callbacks to it: shouldOverrideUrlLoading, onPageStarted,
        // onPageFinished, onReceivedError and onLoadResource.
        appClient = client;
        super.setWebViewClient(bridgeClient);
    }

    /**
     * Registers a handler the page can call by name. Data arrives as JSON.parse of the page's data.
     */
    @SuppressWarnings("unchecked")
    public void registerHandler(String handlerName, WVJBHandler<?, ?> handler) {
        handlers.put(handlerName, (WVJBHandler<Object, Object>) handler);
    }

    /**
     * Calls the page's handler by name; waits until the bridge is in the current page.
     */
    @SuppressWarnings("unchecked")
    public void callHandler(String handlerName, Object data, WVJBResponseCallback<?> callback) {
        // An id is made even without a callback, because the page always answers with one;
        // handleResponse then finds no entry. The first call gets native_cb_1.
        String callbackId = "native_cb_" + (++uniqueId);
        if (callback != null) {
            callbacks.put(callbackId, (WVJBResponseCallback<Object>) callback);
        }
        // fastjson quotes and escapes each argument so it is a valid JavaScript literal:
        // callHandler("show", a map with a=1, cb) builds
        // WVJBridge._handleMessageFromNative("show", {"a":1}, "native_cb_1");.
        String script = BRIDGE_NAME + "._handleMessageFromNative("
                + JSON.toJSONString(handlerName) + ", "
                + JSON.toJSONString(data) + ", "
                + JSON.toJSONString(callbackId) + ");";
        // Until the page has the bridge the script is queued; on the page side, messages for
        // handlers not yet registered wait in its own queue.
        if (bridgeReady) {
            evaluate(script);
        } else {
            waitingMessages.add(script);
        }
    }

    private void injectBridge() {
        // The script returns early when window.WVJBridge exists, so a repeated onPageFinished for
        // the same page keeps the page's handlers and pending callbacks.
        evaluate(BRIDGE_JS);
        bridgeReady = true;
        // Queued scripts are sent after the bridge script so each finds WVJBridge defined; the
        // list is copied and cleared first.
        List<String> messages = new ArrayList<>(waitingMessages);
        waitingMessages.clear();
        for (String script : messages) {
            evaluate(script);
        }
    }

    private void handleCall(String handlerName, String data, String callbackId) {
        WVJBHandler<Object, Object> handler = handlers.get(handlerName);
        // An unknown name still answers, with null, so the page's callback fires instead of
        // waiting.
        if (handler == null) {
            respond(callbackId, null);
            return;
        }
        // Handlers that answer later must call the callback on the main thread, since respond
        // calls evaluateJavascript, which belongs on the UI thread.
        handler.handler(JSON.parse(data), new WVJBResponseCallback<Object>() {
            @Override
            public void onResult(Object result) {
                respond(callbackId, result);
            }
        });
    }

    private void respond(String callbackId, Object result) {
        // A null result is serialized as null, so the page callback receives null.
        evaluate(BRIDGE_NAME + "._handleResponseFromNative("
                + JSON.toJSONString(callbackId) + ", "
                + JSON.toJSONString(result) + ");");
    }

    private void handleResponse(String callbackId, String data) {
        // remove makes each callback run at most once; unknown ids, repeated answers and calls
        // made without a callback are ignored.
        WVJBResponseCallback<Object> callback = callbacks.remove(callbackId);
        if (callback != null) {
            callback.onResult(JSON.parse(data));
        }
    }

    /**
     * Every script to the page passes through here; its return value is discarded by the null
     * result callback.
     */
    private void evaluate(String script) {
        // JSON text may hold U+2028/U+2029, which older JavaScript engines reject in string literals
        evaluateJavascript(script.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029"), null);
    }

    /**
     * The Java object the page talks to. Calls arrive on a JavaBridge thread and are run on the main thread.
     */
    public class BridgeInterface {
        @JavascriptInterface
        public void callHandler(String handlerName, String data, String callbackId) {
            // The page passes data already encoded by toJson, so undefined arrives as "null" and
            // parses to null.
            mainHandler.post(() -> handleCall(handlerName, data, callbackId));
        }

        @JavascriptInterface
        public void sendResponse(String callbackId, String data) {
            mainHandler.post(() -> handleResponse(callbackId, data));
        }
    }

    private class BridgeClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Without an app client the default decides whether to override the load.
            if (appClient != null) {
                return appClient.shouldOverrideUrlLoading(view, url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Clearing first makes native calls made during the load queue until the new page has
            // the bridge.
            bridgeReady = false;
            if (appClient != null) {
                appClient.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Injecting before forwarding lets the app's onPageFinished call callHandler without
            // queueing on the native side.
            injectBridge();
            if (appClient != null) {
                appClient.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors are only forwarded; bridgeReady is left as it is.
            if (appClient != null) {
                appClient.onReceivedError(view, request, error);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (appClient != null) {
                appClient.onLoadResource(view, url);
            }
        }
    }
}
