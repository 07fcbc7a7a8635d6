package education.layers.app;

import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Calls a registered plugin method through the bridge, as the web app does, and keeps its reply. */
public class PluginCalls extends MessageHandler {
    public JSObject success, error;

    private PluginCalls(Bridge bridge) {
        super(bridge, bridge.getWebView(), null);
    }

    /** Runs the main looper until work from worker threads makes the condition true. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A device has a system WebView, whose version the bridge checks before it loads. */
    public static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** A GET the page makes with a user gesture, as the web view hands it to its client. */
    public static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    public static PluginCalls call(Bridge bridge, String pluginId, String method, JSObject options) throws Exception {
        PluginCalls calls = new PluginCalls(bridge);
        PluginCall call = new PluginCall(calls, pluginId, "1", method, options);
        bridge.getPlugin(pluginId).invoke(method, call);
        return calls;
    }

    /** Hands the call to the bridge's plugin thread, as a message from the web app does. */
    public static PluginCalls post(Bridge bridge, String pluginId, String method, JSObject options) {
        PluginCalls calls = new PluginCalls(bridge);
        bridge.callPluginMethod(pluginId, method, new PluginCall(calls, pluginId, "1", method, options));
        return calls;
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
        try {
            if (successResult != null) success = new JSObject(successResult.toString());
            if (errorResult != null) error = new JSObject(errorResult.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
