/*
 * Drives PortalActivity the way the main app opens it. Each test first sets up MainActivity, calls
 * LayersPortal open through its bridge, and builds the portal from the intent that was started for
 * a result. Page requests go in as JSON through WebViewBridge.send, and answers are read from the
 * last JavaScript the web view evaluated; answer polls for them when the work finishes off the
 * main thread. Dialogs, permission results, network callbacks, downloads, barcode decodes and file
 * choosers are driven through Robolectric shadows, and close tears down the portal before
 * MainActivity.
 */
package education.layers.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import digital.layers.Portal.Async.MediaChooserAction;
import digital.layers.Portal.Async.PermissionAction;
import digital.layers.Portal.Capacitor.LayersGeolocation;
import digital.layers.Portal.Capacitor.LayersGeolocationForegroundService;
import digital.layers.Portal.DocumentViewerActivity;
import digital.layers.Portal.PortalActivity;
import digital.layers.Portal.R;
import digital.layers.Portal.Web.WebViewBridge;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
    private ActivityController<MainActivity> main;
    private ActivityController<PortalActivity> controller;
    private PortalActivity portal;
    /**
     * This is the portal's content web view; page messages are sent into it and replies are read
     * from it.
     */
    private WebViewBridge webView;

    @Before
    public void open() throws Exception {
        PluginCalls.installWebView();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The default portal opens with no extra options. Tests that need features or a session
        // close it and call open again.
        open(new JSObject());
    }

    private void open(JSObject options) throws Exception {
        // put changes and returns the same options object, so appId, title and location are added
        // on top of whatever the caller passed.
        PluginCalls.call(main.get().getBridge(), "LayersPortal", "open", options
            .put("appId", "app1").put("title", "Agenda").put("location", "http://127.0.0.1:8080/portal/"));
        // Reading the for-result queue removes the entry, so a second open reads the next portal
        // launch.
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // The portal is built from the exact intent open started, so its extras are the ones
        // LayersPortal produced.
        controller = Robolectric.buildActivity(PortalActivity.class, intent).setup();
        portal = controller.get();
        webView = portal.findViewById(R.id.contentWebview);
    }

    @After
    public void close() {
        controller.close();
        main.close();
    }

    /**
     * Every message uses id r1 and type request. The main looper is idled so that answers posted
     * to it are evaluated before the test reads them.
     */
    private void request(String method, Object payload) throws Exception {
        webView.send(new JSObject().put("layers", true).put("type", "request").put("id", "r1")
            .put("method", method).put("payload", payload).toString());
        ShadowLooper.idleMainLooper();
    }

    /** The last answer sent to the page, once one holding the text arrives. */
    private String answer(String text) throws Exception {
        // String.valueOf turns a null, which is what comes back before any script has run, into a
        // string that contains() can test.
        PluginCalls.await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(text));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private boolean notified(int text) {
        // Matches the notification text, not its title, against the string resource.
        return shadowOf(portal.getSystemService(NotificationManager.class)).getAllNotifications().stream()
            .anyMatch(notification -> portal.getString(text).equals(notification.extras.getString(Notification.EXTRA_TEXT)));
    }

    private String text(int id) {
        return ((TextView) portal.findViewById(id)).getText().toString();
    }

    /** Points the API client at the server, signed in as the web app does. */
    private void useApi(MockWebServer server) throws Exception {
        // These are the same plugin calls the web app makes, pointing later API requests at this
        // server and signing them as t1 in c1.
        PluginCalls.call(main.get().getBridge(), "LayersAppConfig", "setApiUrl", new JSObject().put("apiUrl", server.url("/api/").toString()));
        PluginCalls.call(main.get().getBridge(), "LayersAuth", "setCurrentToken", new JSObject().put("token", "t1"));
        PluginCalls.call(main.get().getBridge(), "LayersAuth", "setCurrentCommunity", new JSObject().put("community", "c1"));
    }

    /**
     * A permission request from a fixed origin that asks for video capture unless resources is
     * replaced. grant and deny record the answer so the test can check it.
     */
    private static class CameraRequest extends PermissionRequest {
        private final Uri origin;
        String[] resources = { RESOURCE_VIDEO_CAPTURE }, granted;
        boolean denied;

        CameraRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        public Uri getOrigin() { return origin; }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void loadsPageShowsTitleAndAnswersGo() throws Exception {
        // The page loaded is the location given to open.
        assertEquals("http://127.0.0.1:8080/portal/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Agenda", ((TextView) portal.findViewById(R.id.portalTitle)).getText().toString());
        // A title reported by the page replaces the one from the open options.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Agenda de hoje");
        assertEquals("Agenda de hoje", ((TextView) portal.findViewById(R.id.portalTitle)).getText().toString());

        // go finishes the portal with RESULT_OK and the path, and still answers the page with
        // success true.
        request("go", "/feed");
        assertTrue(portal.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(portal).getResultCode());
        assertEquals("/feed", shadowOf(portal).getResultIntent().getStringExtra(PortalActivity.RESULT_GO_TO_PATH));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"success\":true"));
    }

    @Test
    public void closeReturnsPayload() throws Exception {
        request("close", "done");
        assertTrue(portal.isFinishing());
        assertEquals("done", shadowOf(portal).getResultIntent().getStringExtra(PortalActivity.RESULT_PAYLOAD));
    }

    @Test
    public void unknownMethodIsAnsweredWithError() throws Exception {
        // A null payload is accepted, and the unknown method is answered with an error that names
        // it.
        request("noSuchMethod", null);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("invalid method: noSuchMethod"));
    }

    @Test
    public void promptDialogReturnsTypedText() throws Exception {
        // The result's callback does nothing; the typed text is read back through getStringResult.
        JsPromptResult result = new JsPromptResult(done -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "", "Seu nome?", null, result);
        assertEquals(View.VISIBLE, portal.findViewById(R.id.inputTextGroup).getVisibility());
        ((TextView) portal.findViewById(R.id.dialogInputText)).setText("Ana");
        portal.findViewById(R.id.btnPositive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Ana", result.getStringResult());
    }

    @Test
    public void untrustedLinkAsksThenOpensAndTelOpensApp() {
        // A link outside the portal's origin brings up a dialog with a negative button, and
        // pressing the positive one opens the link in another app.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PluginCalls.request("https://example.org/x"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, portal.findViewById(R.id.btnNegative).getVisibility());
        portal.findViewById(R.id.btnPositive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.org/x", shadowOf(portal).getNextStartedActivity().getData().toString());

        // A tel link opens right away with no dialog, since the started activity is read straight
        // after the call.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PluginCalls.request("tel:123"));
        assertEquals("tel:123", shadowOf(portal).getNextStartedActivity().getData().toString());
    }

    @Test
    public void cameraPermissionIsBlockedDeniedOrGrantedAndRemembered() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A request from another origin is denied at once, and the reason is shown in the message
        // view.
        CameraRequest blocked = new CameraRequest("https://other.example.org");
        chrome.onPermissionRequest(blocked);
        assertTrue(blocked.denied);
        assertEquals(portal.getString(R.string.message_blocked_resource_origin), text(R.id.message));

        // This matches the portal location's scheme, host and port, so the user is asked first,
        // and the negative button denies.
        CameraRequest denied = new CameraRequest("http://127.0.0.1:8080");
        chrome.onPermissionRequest(denied);
        assertEquals(portal.getString(R.string.permission_video), text(R.id.actionTitle));
        portal.findViewById(R.id.btnNegative).performClick();
        assertTrue(denied.denied);

        CameraRequest allowed = new CameraRequest("http://127.0.0.1:8080");
        chrome.onPermissionRequest(allowed);
        portal.findViewById(R.id.btnPositive).performClick();
        // Allowing in the dialog sends a system request under PermissionAction's code, and a
        // granted camera passes the video resource to the page.
        assertEquals(PermissionAction.REQUEST_CODE, shadowOf(portal).getLastRequestedPermission().requestCode);
        portal.onRequestPermissionsResult(PermissionAction.REQUEST_CODE, new String[] { Manifest.permission.CAMERA },
            new int[] { PackageManager.PERMISSION_GRANTED });
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }, allowed.granted);

        CameraRequest remembered = new CameraRequest("http://127.0.0.1:8080");
        chrome.onPermissionRequest(remembered);
        // After the grant, the next request from the same origin is granted with no dialog.
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }, remembered.granted);

        // With the camera already granted, a denied microphone still leaves the camera to the page
        shadowOf(portal.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraRequest withMicrophone = new CameraRequest("http://127.0.0.1:8080");
        withMicrophone.resources = new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE };
        chrome.onPermissionRequest(withMicrophone);
        portal.findViewById(R.id.btnPositive).performClick();
        // Since the camera is already held, only the microphone is requested.
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, shadowOf(portal).getLastRequestedPermission().requestedPermissions);
        portal.onRequestPermissionsResult(PermissionAction.REQUEST_CODE, new String[] { Manifest.permission.RECORD_AUDIO },
            new int[] { PackageManager.PERMISSION_DENIED });
        // When audio is denied the grant is partial: the page receives only the video resource.
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }, withMicrophone.granted);
    }

    @Test
    public void offlineDialogShowsOncePerMinuteAndGoesWhenNetworkReturns() {
        ConnectivityManager connectivity = portal.getSystemService(ConnectivityManager.class);
        // The callbacks are copied so the loops below work on a snapshot of those registered at
        // start.
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks());
        Network network = ShadowNetwork.newInstance(1);
        // Losing the network shows the disconnected dialog.
        callbacks.forEach(callback -> callback.onLost(network));
        assertEquals(portal.getString(R.string.message_disconnected_title), text(R.id.actionTitle));

        callbacks.forEach(callback -> callback.onAvailable(network));
        // onAvailable dismisses the dialog, and a second loss within the same minute does not show
        // it again.
        callbacks.forEach(callback -> callback.onLost(network));
        // No dialog is left to close, so back leaves the portal
        portal.onBackPressed();
        assertTrue(portal.isFinishing());
    }

    /** Answers the last permission request as the system does, through the activity's dispatch. */
    private void permissionResult(int requestCode, String permission, int result) {
        // The permission answer goes through the activity's result dispatch under the who string
        // Activity uses for permission requests, so it reaches the same handler as a real system
        // answer.
        shadowOf(portal).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { permission })
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void barcodeScanFailsWithoutCameraOrSendsDecodedText() throws Exception {
        // The first scan is answered with a denied camera, and the request fails with an error.
        request("startBarcodeScanning", new JSObject());
        permissionResult(PortalActivity.BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        assertTrue(answer("denied").contains("Camera permission denied"));

        request("startBarcodeScanning", new JSObject().put("message", "Aponte para o código"));
        // A new scan asks for the camera again, and a grant shows the scanner view with the given
        // message.
        assertEquals(Manifest.permission.CAMERA, shadowOf(portal).getLastRequestedPermission().requestedPermissions[0]);
        permissionResult(PortalActivity.BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        DecoratedBarcodeView scanner = portal.findViewById(R.id.barcode_scanner);
        assertEquals(View.VISIBLE, scanner.getVisibility());
        assertEquals("Aponte para o código", text(R.id.message));
        // The shadow media player needs info for each data source it is given, and this provider
        // answers for all of them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // BarcodeView keeps its decode callback in a private field, so reflection is used to feed
        // it a result the way a decode would.
        Field decoding = BarcodeView.class.getDeclaredField("callback");
        decoding.setAccessible(true);
        ((BarcodeCallback) decoding.get(scanner.getBarcodeView()))
            .barcodeResult(new BarcodeResult(new Result("LAYERS-42", null, null, BarcodeFormat.QR_CODE), null));
        String reply = answer("LAYERS-42");
        // The reply carries the decoded text and the barcode format name.
        assertTrue(reply.contains("\"success\":true") && reply.contains("QR_CODE"));
    }

    @Test
    public void geolocationAsksPermissionThenStartsSharingService() throws Exception {
        // Fine location is requested first, and the interval passes into the service intent
        // unchanged.
        request("startGeolocation", new JSObject().put("interval", 1000));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(portal).getLastRequestedPermission().requestedPermissions[0]);
        portal.onRequestPermissionsResult(LayersGeolocation.REQUEST_CODE, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
            new int[] { PackageManager.PERMISSION_GRANTED });
        Intent service = shadowOf(portal).getNextStartedService();
        assertEquals(LayersGeolocationForegroundService.class.getName(), service.getComponent().getClassName());
        assertEquals(1000, service.getIntExtra("interval", 0));
        assertTrue(answer("success").contains("\"success\":true"));

        // Creating the service with that intent and starting it puts it in the foreground with the
        // sharing notification.
        LayersGeolocationForegroundService sharing = Robolectric.buildService(LayersGeolocationForegroundService.class, service)
            .create().startCommand(0, 1).get();
        Notification notification = shadowOf(sharing).getLastForegroundNotification();
        assertEquals("Você está compartilhando sua localização em tempo real", notification.extras.getString(Notification.EXTRA_TITLE));

        // The first action of the notification carries an intent that takes the service out of the
        // foreground.
        sharing.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(shadowOf(sharing).isForegroundStopped());

        // The system restarts the sticky service with no intent after the process died
        sharing.onStartCommand(null, 0, 3);
        // With a null intent the service returns to the foreground instead of stopping.
        assertFalse(shadowOf(sharing).isForegroundStopped());
    }

    @Test
    public void installAppAsksThenInstallsAnswersFalseOrFailsWithoutInfo() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The seven responses are served in request order. The first app2 call gets info and
            // then an install, the declined app2 call gets info only, and the third gets a body
            // that is not JSON. app3 gets a 404 on its info, and app4 gets info followed by a 401
            // on its install.
            server.enqueue(new MockResponse().setBody("{\"displayName\":\"Biblioteca\"}"));
            server.enqueue(new MockResponse().setBody("{}"));
            server.enqueue(new MockResponse().setBody("{\"displayName\":\"Biblioteca\"}"));
            server.enqueue(new MockResponse().setBody("sem json"));
            server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"error\":\"not_found\"}"));
            server.enqueue(new MockResponse().setBody("{\"displayName\":\"Biblioteca\"}"));
            server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"error\":\"unauthorized\"}"));
            server.start();
            useApi(server);

            request("installApp", "app2");
            // The dialog title joins the install_app_title string with the display name from the
            // info response.
            assertEquals(portal.getString(R.string.install_app_title) + "Biblioteca", text(R.id.actionTitle));
            portal.findViewById(R.id.btnPositive).performClick();
            assertEquals("/api/v1/public/apps/app2/info", server.takeRequest().getPath());
            // The install request only follows the click, so the wait for it is capped at five
            // seconds rather than blocking forever.
            assertEquals("/api/v1/apps/app2/install", server.takeRequest(5, TimeUnit.SECONDS).getPath());
            assertTrue(answer("\"payload\":true").contains("\"payload\":true"));

            request("installApp", "app2");
            portal.findViewById(R.id.btnNegative).performClick();
            // Declining answers the request with payload false rather than an error.
            assertTrue(answer("\"payload\":false").contains("\"payload\":false"));

            request("installApp", "app2");
            // An info body that is not JSON fails the request with the unable-to-recover message
            // followed by the app id.
            assertTrue(answer("app2\"").contains(portal.getString(R.string.unable_to_recover_app_info) + "app2"));

            // Error statuses fail the request, for the app info and for the install
            request("installApp", "app3");
            assertTrue(answer("app3\"").contains(portal.getString(R.string.unable_to_recover_app_info) + "app3"));
            request("installApp", "app4");
            portal.findViewById(R.id.btnPositive).performClick();
            assertTrue(answer("app4\"").contains(portal.getString(R.string.unable_to_install_app) + "app4"));
        }
    }

    @Test
    public void storeReviewNeedsFeatureAndSendsFeedbackOncePerMonth() throws Exception {
        request("requestReview", null);
        // Without the request-review feature the portal rejects the call.
        assertTrue(answer("permissions").contains("Review can only be called by an app with permissions"));
        // The portal is closed so it can be reopened below with the feature and a session.
        controller.close();

        try (MockWebServer server = new MockWebServer()) {
            server.start();
            useApi(server);
            // The session given to open is sent back with the feedback.
            open(new JSObject().put("session", "s1").put("features", new JSArray(Arrays.asList("request-review"))));
            request("requestReview", null);
            Dialog review = ShadowDialog.getLatestDialog();
            // The negative button leads to the feedback form; sending it posts rating 0 with the
            // text and session, then closes the dialog.
            review.findViewById(R.id.reviewButtonNegative).performClick();
            ((TextView) review.findViewById(R.id.reviewFeedbackInput)).setText("Mais cores");
            review.findViewById(R.id.reviewFeedbackSend).performClick();
            assertFalse(review.isShowing());
            RecordedRequest feedback = server.takeRequest();
            assertEquals("/api/v2/whitelabel/review", feedback.getPath());
            JSObject body = new JSObject(feedback.getBody().readUtf8());
            assertEquals(0, body.getInt("rating"));
            assertEquals("Mais cores", body.getString("feedback"));
            assertEquals("s1", body.getString("session"));

            request("requestReview", null);
            // A second request within the month shows no new dialog, so the latest dialog is still
            // the first one.
            assertSame(review, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void downloadAsksThenSavesOrNotifiesFailureAndPdfOpensInViewer() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // There is one response for each download: a zip, a missing zip, a PDF and a missing
            // PDF.
            server.enqueue(new MockResponse().setBody("PK notas"));
            server.enqueue(new MockResponse().setResponseCode(404));
            server.enqueue(new MockResponse().setBody("%PDF-1.4 boletim"));
            server.enqueue(new MockResponse().setResponseCode(404));
            server.start();
            ShadowContentResolver resolver = shadowOf(portal.getContentResolver());
            // The test expects the nth download to be inserted as row n and written to the nth
            // stream. The failed second download still takes row 2, so the PDF lands in row 3.
            resolver.setNextDatabaseIdForInserts(0);
            List<ByteArrayOutputStream> files = new ArrayList<>();
            for (int id = 1; id <= 4; id++) {
                files.add(new ByteArrayOutputStream());
                resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id), files.get(id - 1));
            }
            DownloadListener downloads = shadowOf(webView).getDownloadListener();

            // The dialog title notas.zip comes from the URL path, since no content disposition is
            // given.
            downloads.onDownloadStart(server.url("/files/notas.zip").toString(), "", null, "application/zip", 8);
            PluginCalls.await(() -> "notas.zip".equals(text(R.id.actionTitle)));
            assertEquals(portal.getString(R.string.message_download), text(R.id.message));
            // The subtitle joins the file string with the upper-case extension.
            assertEquals(portal.getString(R.string.file) + "ZIP", text(R.id.actionSubtitle));
            portal.findViewById(R.id.btnPositive).performClick();
            PluginCalls.await(() -> portal.getString(R.string.download_success).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("PK notas", files.get(0).toString());
            assertTrue(notified(R.string.download_success_notification));
            // The download request carries the portal page as its Referer.
            assertEquals("http://127.0.0.1:8080/portal/", server.takeRequest().getHeader("Referer"));

            downloads.onDownloadStart(server.url("/files/falta.zip").toString(), "", null, "application/zip", 8);
            PluginCalls.await(() -> "falta.zip".equals(text(R.id.actionTitle)));
            portal.findViewById(R.id.btnPositive).performClick();
            // The 404 ends in a download-failed notification instead of a saved file.
            PluginCalls.await(() -> notified(R.string.download_failed));

            downloads.onDownloadStart(server.url("/files/boletim.pdf").toString(), "", null, "application/pdf", 16);
            // Main's notification permission request stays queued behind the viewer
            PluginCalls.await(() -> shadowOf(portal).peekNextStartedActivityForResult().intent.getComponent() != null);
            // A PDF is saved to downloads first and then opened in the viewer with its MediaStore
            // URI, with no dialog.
            Intent viewer = shadowOf(portal).getNextStartedActivityForResult().intent;
            assertEquals(DocumentViewerActivity.class.getName(), viewer.getComponent().getClassName());
            assertEquals("boletim.pdf", viewer.getStringExtra("fileName"));
            assertEquals("application/pdf", viewer.getStringExtra("viewerMimetype"));
            assertEquals(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 3).toString(), viewer.getStringExtra("viewerUri"));
            assertEquals("%PDF-1.4 boletim", files.get(2).toString());

            shadowOf(portal).receiveResult(viewer, Activity.RESULT_CANCELED, null);
            // After the viewer is cancelled, a failing PDF reports the failure in a dialog message
            // rather than in a notification.
            downloads.onDownloadStart(server.url("/files/falta.pdf").toString(), "", null, "application/pdf", 16);
            PluginCalls.await(() -> portal.getString(R.string.download_failed).equals(text(R.id.message)));
        }
    }

    /**
     * Asks for multiple images with capture turned off; the fields not needed here return null.
     */
    private static class ImageChooser extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN_MULTIPLE; }
        public String[] getAcceptTypes() { return new String[] { "image/*" }; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    }

    @Test
    public void fileChooserReturnsPickedImagesOrFailsWhenReplaced() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> chosen = new ArrayList<>();
        chrome.onShowFileChooser(webView, chosen::add, new ImageChooser());
        // Showing the chooser first requests permissions under MediaChooserAction's code, and a
        // denied camera still opens the picker.
        assertEquals(MediaChooserAction.REQUEST_CODE, shadowOf(portal).getLastRequestedPermission().requestCode);
        portal.onRequestPermissionsResult(MediaChooserAction.REQUEST_CODE, new String[] { Manifest.permission.CAMERA },
            new int[] { PackageManager.PERMISSION_DENIED });
        ShadowActivity.IntentForResult picker = shadowOf(portal).getNextStartedActivityForResult();
        assertEquals(MediaChooserAction.REQUEST_CODE, picker.requestCode);
        Uri photo = Uri.parse("content://media/picker/0/images/7"), drawing = Uri.parse("content://media/picker/0/images/8");
        Intent picked = new Intent();
        // A multiple selection comes back as ClipData, and the two items reach the page in the
        // same order.
        picked.setClipData(ClipData.newRawUri(null, photo));
        picked.getClipData().addItem(new ClipData.Item(drawing));
        shadowOf(portal).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] { photo, drawing }, chosen.get(0));

        chrome.onShowFileChooser(webView, chosen::add, new ImageChooser());
        // Opening a chooser while another is still pending gives the earlier callback null and
        // shows the failure message.
        chrome.onShowFileChooser(webView, chosen::add, new ImageChooser());
        assertNull(chosen.get(1));
        assertEquals(portal.getString(R.string.message_failed_select_file), text(R.id.message));
    }
}
