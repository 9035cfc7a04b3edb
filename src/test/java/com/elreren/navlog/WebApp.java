package com.elreren.navlog;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Does the web app's part: starts MainActivity and calls plugins through its androidBridge. */
final class WebApp {
    private static int callbacks;

    private WebApp() {}

    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts the call as the web app does and returns what the WebView receives: {success, data|error}. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        return answer(activity, post(activity, plugin, method, options));
    }

    /** Posts the call and returns its callback id. */
    static String post(MainActivity activity, String plugin, String method, String options) throws Exception {
        String callbackId = "cb" + (++callbacks);
        Object handler = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.getClass().getMethod("postMessage", String.class).invoke(handler, new JSONObject()
            .put("callbackId", callbackId).put("pluginId", plugin).put("methodName", method)
            .put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    /** Waits for the answer that the WebView receives for that callback id. */
    static JSONObject answer(MainActivity activity, String callbackId) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
        }
        throw new AssertionError(callbackId + " got no answer");
    }
}
