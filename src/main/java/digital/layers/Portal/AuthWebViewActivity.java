/*
 * Hosts a sign-in page in a bare WebView, sends the first navigation that uses the redirect scheme
 * back to the system as a view intent, and then closes. The start URL and the scheme come from the
 * two intent extras. Both WebViewClient hooks check for the scheme, so a redirect is caught
 * whether it goes through shouldOverrideUrlLoading or only shows up in onPageStarted.
 */
package digital.layers.Portal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AuthWebViewActivity extends Activity {

    public static final String EXTRA_URL = "auth_url";
    public static final String EXTRA_REDIRECT_SCHEME = "auth_redirect_scheme";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        String scheme = getIntent().getStringExtra(EXTRA_REDIRECT_SCHEME);

        // Without a start URL there is nothing to load, so the activity closes at once and shows
        // nothing.
        if (url == null) {
            finish();
            return;
        }

        // With no scheme given, only URLs whose scheme is "layers" are handed back.
        if (scheme == null)
            scheme = "layers";

        final String finalScheme = scheme;

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (uri != null && finalScheme.equals(uri.getScheme())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK lets the view intent start outside this activity's task. CLEAR_TOP
                    // removes activities stacked above an existing instance of the receiver.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String oauthCallbackURL, Bitmap favicon) {
                // This matches on the "<scheme>://" prefix of the raw string, not on the parsed
                // scheme.
                if (oauthCallbackURL != null && oauthCallbackURL.startsWith(finalScheme + "://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(oauthCallbackURL));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });

        setContentView(webView);
        webView.loadUrl(url);
    }
}
