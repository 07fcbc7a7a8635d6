/*
 * Keeps the sign-in token and community in the app's private "layers" preferences and opens the
 * external sign-in page. Every write goes through one helper that skips unchanged values, commits
 * synchronously and then calls each registered listener, in registration order, with a general
 * event and a key-specific event. Clearing the token also clears the community, and setSession
 * reports both stored values together after their individual events. Sign-in opens in a Custom Tab
 * when a browser can handle it, otherwise in an in-app web view activity.
 */
package digital.layers.Portal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LayersAuthService {

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Listeners are only ever added, and each one is called synchronously on the thread that
     * changed the preference.
     */
    private final List<Listener> listeners = new ArrayList<>();

    static final String PREF_LAYERS = "layers";
    static final String KEY_SESSION = "session";
    static final String KEY_TOKEN = "token";
    static final String KEY_COMMUNITY = "community";

    public LayersAuthService(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREF_LAYERS, Context.MODE_PRIVATE);
    }

    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    private void notifyListeners(String event, JSObject data) {
        for (Listener listener : this.listeners) {
            listener.notify(event, data);
        }
    }

    public void authenticate(Uri url) {
        if (hasBrowserSupport()) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(context, url);
        } else {
            Intent intent = new Intent(context, AuthWebViewActivity.class);
            intent.putExtra(AuthWebViewActivity.EXTRA_URL, url.toString());
            intent.putExtra(AuthWebViewActivity.EXTRA_REDIRECT_SCHEME, "layers");
            // Starting an activity from a context that is not an activity requires this flag, so
            // this path also works with an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private boolean hasBrowserSupport() {
        // A package that supports Custom Tabs settles it at once; otherwise any app that can open
        // a plain https link is enough, because launchUrl sends an ordinary view intent.
        String preferredPackage = CustomTabsClient.getPackageName(context, null);
        if (preferredPackage != null) return true;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"));
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        return activities != null && activities.size() > 0;
    }

    private SharedPreferences getPreferences() {
        return this.preferences;
    }

    private String getPreference(String key) {
        return this.getPreferences().getString(key, null);
    }

    private void setPreference(String key, String value) {
        SharedPreferences prefs = this.getPreferences();
        // Objects.equals treats two nulls as equal, so clearing a key that is already absent
        // writes nothing and fires no events.
        if (Objects.equals(getPreference(key), value)) return;
        // commit writes synchronously, so listeners that read the preference see the new value;
        // putString with null removes the key.
        prefs.edit().putString(key, value).commit();
        JSObject detail = new JSObject();
        detail.put("key", key);
        detail.put("value", value);
        this.notifyListeners("updated:preference", detail);
        this.notifyListeners("updated:preference:" + key, detail);
    }

    public void setCommunity(String community) {
        this.setPreference(KEY_COMMUNITY, community);
    }

    public String getCommunity() {
        return this.getPreference(KEY_COMMUNITY);
    }

    public void setToken(String token) {
        this.setPreference(KEY_TOKEN, token);
        // Clearing the token also clears the community, which fires its own update events after
        // the token's.
        if (token == null) {
            setCommunity(null);
        }
    }

    public String getToken() {
        return this.getPreference(KEY_TOKEN);
    }

    public void setSession(String token, String community) {
        this.setToken(token);
        this.setCommunity(community);
        JSObject detail = new JSObject();
        // Values are read back from preferences rather than taken from the arguments, so the event
        // carries what was actually stored.
        detail.put("token", this.getToken());
        detail.put("community", this.getCommunity());
        this.notifyListeners("updated:preference:session", detail);
    }

    public interface Listener {
        void notify(String event, JSObject data);
    }

}
