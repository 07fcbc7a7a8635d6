/*
 * Robolectric tests for loading a portal web archive, each served by a local MockWebServer. The
 * first test opens a portal through the LayersPortal plugin on MainActivity and starts
 * PortalActivity from the intent that call produced. It then reads the page and its resources back
 * through the WebView client's request interception, both before and after a reload. The second
 * test calls WebArchiveStore directly with a body that cannot be parsed and records the delegate
 * callbacks in order. The helpers build each archive as an XML property list whose entries hold
 * their content as UTF-8 bytes.
 */
package education.layers.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.getcapacitor.JSObject;

import digital.layers.Portal.PortalActivity;
import digital.layers.Portal.R;
import digital.layers.Portal.Web.WebViewBridge;
import digital.layers.Portal.WebArchive.WebArchive;
import digital.layers.Portal.WebArchive.WebArchiveStore;

import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebArchiveTest {
    /**
     * Builds one archive entry holding its URL, its MIME type, a fixed UTF-8 encoding name and the
     * text as UTF-8 bytes.
     */
    private static NSDictionary resource(String url, String mimeType, String text) {
        NSDictionary resource = new NSDictionary();
        resource.put("WebResourceURL", url);
        resource.put("WebResourceMIMEType", mimeType);
        resource.put("WebResourceTextEncodingName", "UTF-8");
        resource.put("WebResourceData", new NSData(text.getBytes(StandardCharsets.UTF_8)));
        return resource;
    }

    /** An archive served an hour ago for a minute: kept in the cache, but stale for an update check. */
    private static MockResponse version(String page) {
        // Both versions use the same main URL and the same app.js subresource, so only the page
        // text tells them apart.
        NSDictionary archive = new NSDictionary();
        archive.put("WebMainResource", resource("https://portal.example.test/", "text/html", page));
        archive.put("WebSubresources", new NSArray(resource("https://portal.example.test/app.js", "text/javascript", "start()")));
        // The Date is one hour back and max-age is 60 seconds, so the response's age of about 3600
        // seconds is well past its freshness.
        return new MockResponse().setBody(new Buffer().writeUtf8(archive.toXMLPropertyList()))
            .setHeader("Cache-Control", "max-age=60").setHeader("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusHours(1)));
    }

    /**
     * Reads the page through shouldInterceptRequest, so the result is what the WebView client
     * serves for that URL.
     */
    private static String page(WebViewBridge webView) throws Exception {
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, PluginCalls.request("https://portal.example.test/"));
        return new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void portalShowsDownloadedArchiveAndServesItsResourcesThenAsksToUpdateOnReload() throws Exception {
        // Responses are served in the order they were enqueued, so the first fetch gets "Agenda"
        // and the fetch on reload gets "Agenda 2".
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(version("<h1>Agenda</h1>"));
            server.enqueue(version("<h1>Agenda 2</h1>"));
            server.start();
            PluginCalls.installWebView();
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            PluginCalls.call(main.get().getBridge(), "LayersPortal", "open", new JSObject()
                .put("appId", "app1").put("location", server.url("/portal/portal.webarchive").toString()));
            // The plugin call only records an activity started for a result, so the test builds
            // PortalActivity from that intent itself.
            Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
            PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, intent).setup().get();
            WebViewBridge webView = portal.findViewById(R.id.contentWebview);

            // takeRequest waits for the first request, which shows that the archive was fetched
            // from the path passed as location.
            assertEquals("/portal/portal.webarchive", server.takeRequest().getPath());
            PluginCalls.await(() -> "https://portal.example.test/".equals(shadowOf(webView).getLastLoadedUrl()));
            // The query and fragment are extra, yet app.js is still served, so the lookup matches
            // this URL without them.
            WebResourceResponse script = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, PluginCalls.request("https://portal.example.test/app.js?v=2#top"));
            assertEquals("text/javascript", script.getMimeType());
            assertEquals("start()", new String(script.getData().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("<h1>Agenda</h1>", page(webView));

            // Reload shows the cached version, then asks before showing the newer one
            webView.send(new JSObject().put("layers", true).put("type", "request").put("id", "r1").put("method", "reload").toString());
            // Waits until the dialog message shows the new-version text, then checks that the page
            // is still the cached version.
            PluginCalls.await(() -> portal.getString(R.string.new_version_install).equals(((TextView) portal.findViewById(R.id.message)).getText().toString()));
            assertEquals("<h1>Agenda</h1>", page(webView));
            portal.findViewById(R.id.btnPositive).performClick();
            // Runs the main-looper tasks that the click posted, so the newer version is in place
            // before the page is read again.
            ShadowLooper.idleMainLooper();
            assertEquals("<h1>Agenda 2</h1>", page(webView));
        }
    }

    @Test
    public void archiveThatFailsToParseIsAProvisioningFailure() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Plain text, not a property list, so parsing the archive fails.
            server.enqueue(new MockResponse().setBody("sem arquivo"));
            server.start();
            // A copy-on-write list lets callbacks add events while the await condition is reading
            // it.
            List<String> events = new CopyOnWriteArrayList<>();
            new WebArchiveStore(RuntimeEnvironment.getApplication()).load(server.url("/portal/portal.webarchive").url(), new WebArchiveStore.WebArchiveLoaderDelegate() {
                public void didMissCachedVersion() { events.add("miss"); }
                public void didReceiveVersion(WebArchive archive) { events.add("version"); }
                public void didReceiveNewVersion(WebArchive archive) { events.add("new"); }
                public void didFailProvisioning() { events.add("fail"); }
            });
            PluginCalls.await(() -> events.contains("fail"));
            // The fresh store first reports a miss and then the failure, with no version callback
            // in between.
            assertEquals(Arrays.asList("miss", "fail"), events);
        }
    }
}
