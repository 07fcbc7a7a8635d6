/*
 * Lets the web app set the API base URL that native code (LayersApiClient) calls. The value is
 * kept in the app's private "layers" preferences, so it survives a restart.
 */
package digital.layers.Portal.Capacitor;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LayersAppConfig")
public class LayersAppConfig extends Plugin {
    static final String PREF_LAYERS = "layers";
    static final String KEY_API_URL = "apiUrl";

    public static String getApiUrl(Context context) {
        return context.getSharedPreferences(PREF_LAYERS, Context.MODE_PRIVATE).getString(KEY_API_URL, null);
    }

    @PluginMethod()
    public void setApiUrl(PluginCall call) {
        String apiUrl = call.getString("apiUrl");
        if (apiUrl == null) {
            call.reject("error:missing_api_url");
            return;
        }
        getContext().getSharedPreferences(PREF_LAYERS, Context.MODE_PRIVATE).edit().putString(KEY_API_URL, apiUrl).commit();
        call.resolve();
    }
}
