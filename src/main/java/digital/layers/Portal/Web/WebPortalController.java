/*
 * Connects a portal's WebView, through WebViewBridge, to the screen hosting it: WebViewClient and
 * WebChromeClient callbacks are passed to a WebPortalDelegate, and named methods the page calls
 * are dispatched to handlers that settle a WebPromise. Each navigation is sorted by scheme and
 * host: layers: links, downloads, other apps and untrusted web links leave the WebView, and only
 * trusted http(s) pages load inside it. load chooses between the plain URL and a web archive
 * fetched by WebArchiveStore; while an archive is set, shouldInterceptRequest serves its resources
 * instead of the network. startGeolocation needs the activity to be a PortalActivity.
 */
package digital.layers.Portal.Web;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;

import digital.layers.Portal.PortalActivity;
import digital.layers.Portal.PortalParams;
import digital.layers.Portal.PortalUtil;
import digital.layers.Portal.WebArchive.WebArchive;
import digital.layers.Portal.WebArchive.WebArchiveStore;
import digital.layers.Portal.WebArchive.WebResource;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Objects;

public class WebPortalController
{
    private final AppCompatActivity activity;
    private final PortalParams params;
    private final WebViewBridge bridge;
    private final WebPortalDelegate delegate;
    private final WebArchiveStore archiveStore;

    // Archive whose resources are served instead of the network, if any
    private volatile @Nullable WebArchive webArchive;
    /**
     * While true, the touch listener consumes every touch, so the page receives none.
     */
    private boolean blocked = false;
    /**
     * Only recorded here; isOffline is its single reader.
     */
    private boolean networkConnected = true;

    public WebPortalController(AppCompatActivity activity, PortalParams params, WebViewBridge bridge, WebPortalDelegate delegate)
    {
        this.activity = activity;
        this.params = params;
        this.bridge = bridge;
        this.delegate = delegate;
        this.archiveStore = new WebArchiveStore(activity);

        WebSettings settings = bridge.getSettings();
        // Both are off by default in a WebView, so pages relying on script or localStorage would
        // not work without them.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        bridge.setOnTouchListener((view, event) -> blocked);
        // The file name is guessed from the URL, the Content-Disposition header and the MIME type,
        // so a download without a named file can still get a name with a fitting extension.
        bridge.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
            delegate.onDownloadRequested(Uri.parse(url), contentDisposition, URLUtil.guessFileName(url, contentDisposition, mimetype))
        );
        bridge.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                delegate.onBeforeStartLoading(url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                delegate.onLoadingFinished();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the WebView's own load; the gesture flag is passed on so
                // the delegate can tell user taps from script redirects.
                return overrideNavigation(request.getUrl(), request.hasGesture());
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The volatile field is read once into a local because this runs off the UI
                // thread, and a concurrent load() may swap or clear the archive between the null
                // check and getResource.
                WebArchive archive = webArchive;
                WebResource resource = archive == null ? null : archive.getResource(request.getUrl());
                if (resource == null) {
                    // Null lets the WebView fetch the request from the network as usual.
                    return null;
                }
                // A new stream is made for each request, so the same resource can be served again.
                return new WebResourceResponse(resource.MIMEType, resource.textEncodingName, new ByteArrayInputStream(resource.data));
            }
        });
        bridge.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                delegate.onTitleUpdated(title);
            }
            @Override
            public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
                // The portal's own icon takes precedence
                if (params.icon == null) {
                    delegate.onIconUpdated(url);
                }
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return delegate.onJsAlert(message, result);
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return delegate.onJsConfirm(message, result);
            }
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return delegate.onJsPrompt(message, defaultValue, result);
            }
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams chooserParams) {
                return delegate.onShowFileChooser(callback, chooserParams);
            }
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                delegate.onPermissionRequested(request);
            }
            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                delegate.onPermissionRequestedCanceled(request);
            }
        });

        // Set up front so the portal's icon is shown before the page loads; the touch icon
        // callback above then never replaces it.
        if (params.icon != null) {
            delegate.onIconUpdated(params.icon);
        }
        // The portal title is shown until the page reports its own title through onReceivedTitle.
        delegate.onTitleUpdated(params.title);
        registerMethods();
    }

    /*
     * Methods the page can request, with their payloads:
     *   close                 optional string, handed back to the caller
     *   go                    path string to open in the app
     *   reload                none
     *   setThemeColor         color string, e.g. "#1a73e8"
     *   requestReview         optional review link string
     *   installApp            package name string; resolves true once installed, false if declined
     *   startBarcodeScanning  {message, options: {mode, camera, invertX, invertY}}; resolves {text, format}
     *   startGeolocation      {interval, duration} in ms; resolves true once location sharing starts
     */
    private void registerMethods()
    {
        // Resolved before the delegate acts, so the page gets its answer even if closing tears the
        // screen down.
        addMethod("close", promise -> {
            promise.resolve(true);
            delegate.onCloseRequested(promise.getPayloadString());
        });
        addMethod("go", promise -> {
            // A missing path throws a NullPointerException here, which addMethod turns into a
            // rejection with the message "missing path".
            delegate.onGoRequested(Objects.requireNonNull(promise.getPayloadString(), "missing path"));
            promise.resolve(true);
        });
        addMethod("reload", promise -> {
            promise.resolve(true);
            delegate.onReloadRequested();
        });
        addMethod("setThemeColor", promise -> {
            // Color.parseColor throws for a missing or unrecognised string, which rejects the
            // promise; "#1a73e8" parses and is passed on as an ARGB int.
            delegate.onThemeColorUpdated(Color.parseColor(promise.getPayloadString()));
            promise.resolve(true);
        });
        addMethod("requestReview", promise -> {
            delegate.onRequestedStoreReview(promise.getPayloadString());
            promise.resolve(true);
        });
        // Not resolved here: the delegate settles the promise once scanning yields a result or
        // ends.
        addMethod("startBarcodeScanning", promise -> {
            JSObject payload = promise.getPayloadObject();
            delegate.onStartBarcodeScanning(
                payload.getString("message", ""),
                WebPortalDelegate.BarcodeScanningOptions.fromJSObject(payload.getJSObject("options")),
                promise
            );
        });
        // Defaults are a 5000 ms interval and 15 * 60 * 1000 = 900000 ms, i.e. 15 minutes; a
        // non-PortalActivity host makes the cast throw, which rejects the promise.
        addMethod("startGeolocation", promise -> {
            JSObject payload = promise.getPayloadObject();
            ((PortalActivity) activity).getGeolocation()
                .start(payload.getInteger("interval", 5000), payload.getInteger("duration", 15 * 60 * 1000), promise);
        });
        // Stays on the bridge thread: the delegate fetches app info over the network
        bridge.addMethodHandler("installApp", promise -> {
            // Registered without addMethod, so nothing catches exceptions here; a missing package
            // name is rejected explicitly instead.
            String packageName = promise.getPayloadString();
            if (packageName == null) {
                promise.reject(new Exception("missing package name"));
            } else {
                delegate.onRequestAppInstallation(packageName, promise);
            }
        });
    }

    private interface MethodHandler
    {
        void handle(WebPromise promise) throws Exception;
    }

    // Runs the handler on the UI thread, rejecting the promise if it throws
    private void addMethod(String method, MethodHandler handler)
    {
        // The handler is only queued for the UI thread, so the bridge thread returns at once; the
        // promise is settled later, by the handler or by the catch below.
        bridge.addMethodHandler(method, promise -> activity.runOnUiThread(() -> {
            try {
                handler.handle(promise);
            } catch (Exception e) {
                promise.reject(e);
            }
        }));
    }

    // Returns true when the navigation is handled outside the WebView
    private boolean overrideNavigation(Uri uri, boolean hasGesture)
    {
        // A URI with no scheme is treated as "", which is not web, so it goes to
        // onOpenAppRequested; "about:blank" takes the same branch with scheme "about".
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        boolean web = scheme.equals("http") || scheme.equals("https");
        if (scheme.equals("layers")) {
            delegate.onLayersCommandRequested(uri, hasGesture);
        } else if (scheme.equals("data") || (web && PortalUtil.looksLikeDownloadable(uri.toString()))) {
            delegate.onDownloadRequested(uri, null, null);
        } else if (!web) {
            delegate.onOpenAppRequested(uri, hasGesture);
        } else if (!params.isTrustedDomain(uri.getHost())) {
            delegate.onOpenLinkRequested(uri, hasGesture);
        } else {
            // Only trusted http(s) links that do not look like downloads stay in the WebView.
            return false;
        }
        return true;
    }

    public void load()
    {
        // Cleared first so no resources of a previous archive are served while the new one is
        // still loading.
        webArchive = null;
        // params.location must not be null here, or endsWith throws.
        boolean archiveFile = params.location.endsWith(".webarchive");
        URL archiveUrl = null;
        try {
            // The archive path is taken when a baseLocation is given or the location itself is a
            // .webarchive file, and baseLocation wins as the archive URL.
            if (params.baseLocation != null || archiveFile) {
                archiveUrl = new URL(params.baseLocation != null ? params.baseLocation : params.location);
            }
        } catch (Exception e) {
            // Invalid archive location, load the page directly
        }
        if (archiveUrl == null) {
            bridge.loadUrl(params.location);
            return;
        }

        // Callbacks arrive in order on the loader thread
        archiveStore.load(archiveUrl, new WebArchiveStore.WebArchiveLoaderDelegate() {
            // Set once the page is shown without archive, so a first download does not reload it
            private boolean direct = false;

            @Override
            public void didMissCachedVersion() {
                // The archive file itself cannot be shown, wait for the network version
                if (!archiveFile) {
                    loadDirect();
                }
            }
            @Override
            public void didReceiveVersion(WebArchive archive) {
                // Once the page was shown directly, a later archive does not replace it.
                if (!direct) {
                    activity.runOnUiThread(() -> load(archive, null));
                }
            }
            @Override
            public void didReceiveNewVersion(WebArchive archive) {
                // Forwarded even after a direct load, so the user can still be asked to switch to
                // the new version.
                activity.runOnUiThread(() -> delegate.onAskUpdateWebArchiveVersion(archive));
            }
            @Override
            public void didFailProvisioning() {
                if (!direct) {
                    loadDirect();
                }
            }
            private void loadDirect() {
                // Set on the loader thread before posting, so a callback arriving right after
                // already sees it.
                direct = true;
                activity.runOnUiThread(() -> bridge.loadUrl(params.location));
            }
        });
    }

    // Shows the archive at url, or at its main resource when url is null
    public void load(WebArchive archive, @Nullable String url)
    {
        // The store hands on only archives that loaded, so each has a main resource
        webArchive = archive;
        // With url null the archive's main resource URI is loaded, and shouldInterceptRequest then
        // serves it from the archive just set.
        bridge.loadUrl(url != null ? url : archive.getUri().toString());
    }

    public void goBack()
    {
        // Back steps through the WebView's history first; only on its first page does back close
        // the portal.
        if (bridge.canGoBack()) {
            bridge.goBack();
        } else {
            close();
        }
    }

    public void close()
    {
        // A natively triggered close passes no payload, unlike the page's close method.
        delegate.onCloseRequested(null);
    }

    public void setBlocked(boolean blocked)
    {
        this.blocked = blocked;
    }

    public void setNetworkConnected(boolean connected)
    {
        this.networkConnected = connected;
    }

    public boolean isOffline()
    {
        return !networkConnected;
    }
}
