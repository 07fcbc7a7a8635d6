/*
 * Callbacks WebPortalController makes into the screen hosting a portal: loading progress, title,
 * icon and theme colour, navigations handed out of the WebView, JavaScript dialogs, the file
 * chooser, web permission requests and the methods a page calls. Methods given a WebPromise are
 * expected to settle it themselves, except that exceptions thrown from the UI-thread handlers
 * reject it for them. The boolean results of the dialog and file chooser methods go back to
 * WebChromeClient unchanged, so true means the delegate has taken over that JsResult or callback.
 */
package digital.layers.Portal.Web;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.annotation.Nullable;

import com.getcapacitor.JSObject;

import digital.layers.Portal.WebArchive.WebArchive;

import java.util.Locale;

public interface WebPortalDelegate
{
    void onBeforeStartLoading(String url);

    void onLoadingFinished();

    void onIconUpdated(String iconUrl);

    void onTitleUpdated(@Nullable String title);

    void onThemeColorUpdated(int color);

    // Non-web schemes such as tel:, mailto: or intent:
    void onOpenAppRequested(Uri uri, boolean hasUserGesture);

    // Web links outside the trusted domains
    void onOpenLinkRequested(Uri uri, boolean hasUserGesture);

    void onDownloadRequested(Uri uri, @Nullable String contentDisposition, @Nullable String suggestedFileName);

    /**
     * Called from the page's requestReview method; an exception thrown here rejects the page's
     * promise.
     */
    void onRequestedStoreReview(@Nullable String reviewLink) throws Exception;

    /**
     * Called on the bridge's thread, not the UI thread, and must settle the promise itself, since
     * no exception is caught around it.
     */
    void onRequestAppInstallation(String packageName, WebPromise webPromise);

    /**
     * Returning true claims the dialog, and the result must then be confirmed or cancelled, or the
     * page stays blocked.
     */
    boolean onJsAlert(String message, JsResult result);

    boolean onJsConfirm(String message, JsResult result);

    boolean onJsPrompt(String message, String defaultValue, JsPromptResult result);

    /**
     * Returning true obliges the delegate to call filePathCallback once, with null when the user
     * cancels.
     */
    boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    void onPermissionRequested(PermissionRequest permissionRequest);

    void onPermissionRequestedCanceled(PermissionRequest permissionRequest);

    /**
     * Null when the close comes from native code, such as goBack on the first page.
     */
    void onCloseRequested(@Nullable String payload);

    void onGoRequested(String path);

    // Links with the "layers:" scheme
    void onLayersCommandRequested(Uri uri, boolean hasUserGesture);

    void onReloadRequested();

    /**
     * The promise is left pending by the controller, so the delegate must resolve it with the scan
     * result or reject it.
     */
    void onStartBarcodeScanning(String dialogMessage, BarcodeScanningOptions options, WebPromise webPromise);

    // A newer archive than the one shown was downloaded
    void onAskUpdateWebArchiveVersion(WebArchive webArchive);

    class BarcodeScanningOptions
    {
        public enum BarcodeScanningMode { SINGLE, CONTINUOUS }

        // Ids as expected by the scanner's requested camera id
        public enum Camera
        {
            /**
             * BACK maps to camera id 0 and FRONT to 1.
             */
            BACK(0), FRONT(1);

            public final int id;

            Camera(int id)
            {
                this.id = id;
            }
        }

        /**
         * Defaults for a request without options: single scan, back camera, no inversion.
         */
        public BarcodeScanningMode mode = BarcodeScanningMode.SINGLE;
        public Camera camera = Camera.BACK;
        public boolean invertX = false;
        public boolean invertY = false;

        // Reads {mode: "single"|"continuous", camera: "back"|"front", invertX, invertY}; missing keys keep defaults
        public static BarcodeScanningOptions fromJSObject(@Nullable JSObject object)
        {
            BarcodeScanningOptions options = new BarcodeScanningOptions();
            if (object == null) {
                return options;
            }
            // Values are upper-cased with Locale.ROOT, so "Continuous" becomes CONTINUOUS on any
            // device locale; an unknown value such as "burst" makes valueOf throw
            // IllegalArgumentException, which rejects the scanning promise.
            options.mode = BarcodeScanningMode.valueOf(object.getString("mode", "single").toUpperCase(Locale.ROOT));
            options.camera = Camera.valueOf(object.getString("camera", "back").toUpperCase(Locale.ROOT));
            options.invertX = object.getBoolean("invertX", false);
            options.invertY = object.getBoolean("invertY", false);
            return options;
        }
    }
}
