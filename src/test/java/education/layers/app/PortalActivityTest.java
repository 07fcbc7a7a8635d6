package education.layers.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import digital.layers.Portal.PortalActivity;
import digital.layers.Portal.R;
import digital.layers.Portal.Web.WebViewBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
    private ActivityController<MainActivity> main;
    private ActivityController<PortalActivity> controller;
    private PortalActivity portal;
    private WebViewBridge webView;

    @Before
    public void open() throws Exception {
        PluginCalls.installWebView();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        PluginCalls.call(main.get().getBridge(), "LayersPortal", "open", new JSObject()
            .put("appId", "app1").put("title", "Agenda").put("location", "http://127.0.0.1:8080/portal/"));
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(PortalActivity.class, intent).setup();
        portal = controller.get();
        webView = portal.findViewById(R.id.contentWebview);
    }

    @After
    public void close() {
        controller.close();
        main.close();
    }

    private void request(String method, Object payload) throws Exception {
        webView.send(new JSObject().put("layers", true).put("type", "request").put("id", "r1")
            .put("method", method).put("payload", payload).toString());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loadsPageShowsTitleAndAnswersGo() throws Exception {
        assertEquals("http://127.0.0.1:8080/portal/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Agenda", ((TextView) portal.findViewById(R.id.portalTitle)).getText().toString());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Agenda de hoje");
        assertEquals("Agenda de hoje", ((TextView) portal.findViewById(R.id.portalTitle)).getText().toString());

        request("go", "/feed");
        assertTrue(portal.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(portal).getResultCode());
        assertEquals("/feed", shadowOf(portal).getResultIntent().getStringExtra(PortalActivity.RESULT_GO_TO_PATH));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"success\":true"));
    }

    @Test
    public void unknownMethodIsAnsweredWithError() throws Exception {
        request("noSuchMethod", null);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("invalid method: noSuchMethod"));
    }

    @Test
    public void promptDialogReturnsTypedText() throws Exception {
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
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PluginCalls.request("https://example.org/x"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, portal.findViewById(R.id.btnNegative).getVisibility());
        portal.findViewById(R.id.btnPositive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.org/x", shadowOf(portal).getNextStartedActivity().getData().toString());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PluginCalls.request("tel:123"));
        assertEquals("tel:123", shadowOf(portal).getNextStartedActivity().getData().toString());
    }
}
