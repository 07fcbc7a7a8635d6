package digital.layers.Portal.Capacitor;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import digital.layers.Portal.LayersAuthService;

@NativePlugin
public class LayersAuth extends Plugin {
    /**
     * A redirect is accepted only when its scheme equals this value and its host equals AUTH_HOST.
     */
    static final String AUTH_SCHEMA = "layers";
    static final String AUTH_HOST = "auth";

    /**
     * Created on first use by getService, so read it only through that method.
     */
    private LayersAuthService _service;
    /** Set while a sign-in started by authenticate waits for its redirect. */
    private boolean authenticating = false;

    /**
     * The service and its listener are made once, so each service event reaches JavaScript a
     * single time, under the same event name and data.
     */
    private LayersAuthService getService() {
        if (this._service == null) {
            this._service = new LayersAuthService(getContext());
            _service.addListener((event, data) -> notifyListeners(event, data));
        }

        return this._service;
    }

    @PluginMethod()
    public void authenticate(PluginCall call) {
        LayersAuthService authService = getService();
        // A stored token blocks a new sign-in, so JavaScript must call logout first.
        if (authService.getToken() != null) {
            call.error("logout before authenticating");
            return;
        }

        String urlString = call.getString("url");
        if (urlString == null) {
            call.error("error:missing_url");
            return;
        }

        Uri url;

        try {
            url = Uri.parse(urlString);
        } catch (Exception error) {
            call.error("error:invalid_url");
            return;
        }

        try {
            authService.authenticate(url);
            // The flag is raised only after the service accepted the URL; if authenticate throws,
            // the call fails and the flag keeps its previous value.
            this.authenticating = true;
            call.success();
        } catch (Exception error) {
            call.error("error:failed_to_authenticate: " + error);
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        LayersAuthService service = getService();
        Uri url = intent.getData();

        if (url == null) {
            return;
        }

        if (!LayersAuth.AUTH_SCHEMA.equals(url.getScheme())) {
            return;
        }

        if (!LayersAuth.AUTH_HOST.equals(url.getHost())) {
            return;
        }

        // Only the redirect of a sign-in this app started, with no session yet, stores a session
        String token = url.getQueryParameter("token");
        if (token != null && this.authenticating && service.getToken() == null) {
            this.authenticating = false;
            service.setSession(
                token,
                url.getQueryParameter("community")
            );
        }
    }

    @PluginMethod()
    public void getCommunity(PluginCall call) {
        LayersAuthService authService = getService();
        JSObject result = new JSObject();

        result.put("community", authService.getCommunity());
        call.resolve(result);
    }

    @PluginMethod()
    public void getToken(PluginCall call) {
        LayersAuthService authService = getService();
        JSObject result = new JSObject();

        result.put("token", authService.getToken());
        call.resolve(result);
    }

    /**
     * Always resolves with a null firstOpenLocation.
     */
    @PluginMethod()
    public void getFirstOpenLocation(PluginCall call) {
        JSObject result = new JSObject();
        result.put("firstOpenLocation", null);

        call.resolve(result);
    }

    @PluginMethod()
    public void logout(PluginCall call) {
        LayersAuthService authService = getService();
        // Clearing token and community lets a later authenticate call pass its token check.
        authService.setSession(null, null);
        call.success();
    }

    @PluginMethod()
    public void setCurrentCommunity(PluginCall call) {
        LayersAuthService authService = getService();

        String community = call.getString("community");

        if (community == null) {
            call.error("error:missing_community");
            return;
        }

        authService.setCommunity(community);
        call.success();
    }

    @PluginMethod()
    public void setCurrentToken(PluginCall call) {
        LayersAuthService authService = getService();

        String token = call.getString("token");

        if (token == null) {
            call.error("error:missing_token");
            return;
        }

        // Unlike a redirect, this stores the token directly, with no pending sign-in required.
        authService.setToken(token);
        call.success();
    }
}
