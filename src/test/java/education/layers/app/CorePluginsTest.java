/*
 * Robolectric tests that call MainActivity's Capacitor plugins through PluginCalls and check their
 * replies and side effects. They cover the sign-in flow, the stored session, the locale, the API
 * client's URL and headers, FCM calls on the bridge's plugin thread, and opening the portal. Each
 * test gets a fresh activity from start, which installs a system WebView package before the
 * activity is built, and stop closes that activity afterwards.
 */
package education.layers.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.google.firebase.provider.FirebaseInitProvider;

import digital.layers.Portal.AuthWebViewActivity;
import digital.layers.Portal.LayersApiClient;
import digital.layers.Portal.PortalActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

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

@RunWith(RobolectricTestRunner.class)
public class CorePluginsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void start() {
        // This must run before buildActivity, because the bridge checks the system WebView version
        // while it loads.
        PluginCalls.installWebView();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
    }

    @After
    public void stop() {
        controller.close();
    }

    /**
     * Invokes the plugin method synchronously on the test thread. Success or error is already set
     * when the plugin answers at once, and both stay null while a reply is still pending.
     */
    private PluginCalls call(String plugin, String method, JSObject options) throws Exception {
        return PluginCalls.call(bridge, plugin, method, options);
    }

    @Test
    public void authenticateOpensSignInAndRedirectStoresSession() throws Exception {
        // Without a url option, authenticate rejects with this code before anything opens.
        assertEquals("error:missing_url", call("LayersAuth", "authenticate", new JSObject()).error.getString("message"));
        // A sign-in link that this app did not ask for is ignored
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("layers://auth?token=t0&community=c0")));
        // With no stored session, the reply has no token key at all rather than an empty value.
        assertFalse(call("LayersAuth", "getToken", new JSObject()).success.has("token"));

        // No browser is installed, so the sign-in page opens in the app's own web view
        call("LayersAuth", "authenticate", new JSObject().put("url", "https://id.example.test/login"));
        // getNextStartedActivity removes the intent it returns, so later checks only see newer
        // launches.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://id.example.test/login", started.getStringExtra("auth_url"));

        // Only the first redirect after authenticate is taken: the t9 redirect that follows leaves
        // the t1 session and the c1 community in place.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("layers://auth?token=t1&community=c1")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("layers://auth?token=t9&community=c9")));
        assertEquals("t1", call("LayersAuth", "getToken", new JSObject()).success.getString("token"));
        assertEquals("c1", call("LayersAuth", "getCommunity", new JSObject()).success.getString("community"));
        // While a session exists, a new authenticate is rejected until logout clears it.
        assertEquals("logout before authenticating",
            call("LayersAuth", "authenticate", new JSObject().put("url", "https://id.example.test/login")).error.getString("message"));

        call("LayersAuth", "logout", new JSObject());
        assertFalse(call("LayersAuth", "getToken", new JSObject()).success.has("token"));
    }

    @Test
    public void setCurrentValuesRequireTheirKeys() throws Exception {
        // Each setter rejects a call that lacks its own key, with an error code named after that
        // key.
        assertEquals("error:missing_community", call("LayersAuth", "setCurrentCommunity", new JSObject()).error.getString("message"));
        assertEquals("error:missing_token", call("LayersAuth", "setCurrentToken", new JSObject()).error.getString("message"));
        // The token is set before the community, and logout clears both together.
        call("LayersAuth", "setCurrentToken", new JSObject().put("token", "t2"));
        call("LayersAuth", "setCurrentCommunity", new JSObject().put("community", "c2"));
        assertEquals("t2", call("LayersAuth", "getToken", new JSObject()).success.getString("token"));
        assertEquals("c2", call("LayersAuth", "getCommunity", new JSObject()).success.getString("community"));
        // Clearing the token clears the community with it
        call("LayersAuth", "logout", new JSObject());
        assertFalse(call("LayersAuth", "getCommunity", new JSObject()).success.has("community"));
    }

    @Test
    public void setLanguageChangesLocale() throws Exception {
        // The underscore form splits into language and region, so en_US becomes the en/US locale
        // in the JVM default and in the activity's configuration.
        call("NativeLocalization", "setLanguage", new JSObject().put("languageCode", "en_US"));
        assertEquals(new Locale("en", "US"), Locale.getDefault());
        assertEquals(new Locale("en", "US"), activity.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void apiClientUsesConfiguredUrlAndSession() throws Exception {
        // try-with-resources shuts the server down even when an assertion fails.
        try (MockWebServer server = new MockWebServer()) {
            // The body carries a field beyond id and displayName, and the client still returns the
            // display name Agenda.
            server.enqueue(new MockResponse().setBody("{\"id\":\"a1\",\"displayName\":\"Agenda\",\"extra\":1}"));
            server.start();
            // With apiUrl ending in /api/, the info request below arrives at
            // /api/v1/public/apps/a1/info.
            call("LayersAppConfig", "setApiUrl", new JSObject().put("apiUrl", server.url("/api/").toString()));
            call("LayersAuth", "setCurrentToken", new JSObject().put("token", "t3"));
            call("LayersAuth", "setCurrentCommunity", new JSObject().put("community", "c3"));

            // The client is built after the URL and session are set, and the request shows that it
            // uses them.
            LayersApiClient client = new LayersApiClient(activity);
            assertEquals("Agenda", client.getAppPublicInfo("a1").getDisplayName());
            RecordedRequest request = server.takeRequest();
            assertEquals("/api/v1/public/apps/a1/info", request.getPath());
            // The session set through LayersAuth is sent as a Bearer authorization header plus a
            // community-id header.
            assertEquals("Bearer t3", request.getHeader("authorization"));
            assertEquals("c3", request.getHeader("community-id"));
        }
    }

    @Test
    public void fcmCallsAnswerThroughTheBridgeAndLeaveItWorking() throws Exception {
        // The system starts the manifest's providers with the app's process; Robolectric leaves it to the test
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "education.layers.app.firebaseinitprovider");
        // Firebase keeps a topic subscription pending until Google Play services takes it, which
        // Robolectric lacks, so only the call without a topic answers here
        PluginCalls.post(bridge, "FCM", "subscribeTo", new JSObject().put("topic", "news"));
        // post queues calls on the bridge's plugin thread, so replies arrive asynchronously and
        // are polled with await.
        List<PluginCalls> fcm = Arrays.asList(
            PluginCalls.post(bridge, "FCM", "getToken", new JSObject()),
            PluginCalls.post(bridge, "FCM", "subscribeTo", new JSObject()));
        for (PluginCalls calls : fcm) {
            // Either a success or an error counts, because the test only checks that each call is
            // answered.
            PluginCalls.await(() -> calls.success != null || calls.error != null);
        }
        // A LayersAuth call that still succeeds after the FCM calls shows the plugin thread keeps
        // serving calls.
        PluginCalls community = PluginCalls.post(bridge, "LayersAuth", "getCommunity", new JSObject());
        PluginCalls.await(() -> community.success != null);
    }

    @Test
    public void portalOpensWithContextAndReturnsResult() throws Exception {
        // The languages and timezone set here reappear below as extras on the portal intent.
        call("LayersCore", "setContext", new JSObject()
            .put("preferredLanguages", new JSArray(Arrays.asList("pt-BR", "en")))
            .put("preferredTimezone", "America/Sao_Paulo"));
        // open is not answered yet; its success only appears after the portal activity returns a
        // result.
        PluginCalls open = call("LayersPortal", "open", new JSObject()
            .put("appId", "app1").put("location", "https://portal.example.test/")
            .put("features", new JSArray(Arrays.asList("request-review"))));

        // open starts PortalActivity for a result, so its intent is read from the for-result
        // queue.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PortalActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList("pt-BR", "en"), intent.getStringArrayListExtra("preferredLanguages"));
        assertEquals("America/Sao_Paulo", intent.getStringExtra("preferredTimezone"));
        assertEquals(Arrays.asList("request-review"), intent.getStringArrayListExtra("features"));
        assertEquals("https://portal.example.test/", intent.getStringExtra("location"));

        // The close listener stays registered, and the listener itself receives the event when the
        // portal returns.
        PluginCalls listener = call("LayersPortal", "addListener", new JSObject().put("eventName", "close"));
        Intent result = new Intent().putExtra(PortalActivity.RESULT_GO_TO_PATH, "/feed");
        // Returning RESULT_OK with a go-to path resolves the pending open with goToPath /feed and
        // fires close with appId app1.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals("/feed", open.success.getString("goToPath"));
        assertEquals("app1", listener.success.getString("appId"));
    }
}
