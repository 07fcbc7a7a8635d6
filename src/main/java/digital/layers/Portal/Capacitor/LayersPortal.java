/*
 * A Capacitor plugin that opens a PortalActivity for JavaScript and reports how it closed. open
 * copies the call's options into intent extras and adds language and timezone from the LayersCore
 * context when one exists. It starts the activity for a result routed to onPortalResult.
 * onPortalResult resolves the original call with any payload or goToPath the activity returned,
 * then emits a "close" event carrying the appId. load stores the plugin in a static field so other
 * native code can reach it through getInstance.
 */
package digital.layers.Portal.Capacitor;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import digital.layers.Portal.LayersContext;
import digital.layers.Portal.PortalActivity;
import digital.layers.Portal.PortalUtil;

import java.util.ArrayList;

@CapacitorPlugin(name = "LayersPortal")
public class LayersPortal extends Plugin {
    /**
     * Null until load runs; the most recent load replaces it.
     */
    private static LayersPortal instance;

    @Override
    public void load() {
        super.load();
        LayersPortal.instance = this;
    }

    public static LayersPortal getInstance() {
        return LayersPortal.instance;
    }


    @PluginMethod()
    public void open(PluginCall call) {
        Intent intent = new Intent(getContext(), PortalActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Options missing from the call become null extras.
        intent.putExtra("id", call.getString("id"));
        intent.putExtra("alias", call.getString("alias"));
        intent.putExtra("title", call.getString("title"));
        intent.putExtra("appId", call.getString("appId"));
        intent.putExtra("appName", call.getString("appName"));
        intent.putExtra("communityId", call.getString("communityId"));
        intent.putExtra("description", call.getString("description"));
        intent.putExtra("session", call.getString("session"));
        intent.putExtra("userId", call.getString("userId"));
        intent.putExtra("accountId", call.getString("accountId"));
        intent.putExtra("accountToken", call.getString("accountToken"));

        // Without a context, the preferredLanguages and preferredTimezone extras are left out.
        LayersContext context = LayersCore.getInstance().getLayersContext();
        if (context != null) {
            intent.putStringArrayListExtra("preferredLanguages", context.getPreferredLanguages());
            intent.putExtra("preferredTimezone", context.getPreferredTimezone());
        }

        // features is always present: an empty list when the option is absent. A value that cannot
        // be converted rejects the call before any activity starts.
        if (call.hasOption("features")) {
            try {
                JSArray jsFeatures = call.getArray("features");
                ArrayList<String> features = PortalUtil.toStringArrayList(jsFeatures);
                intent.putStringArrayListExtra("features", features);
            } catch (Exception error) {
                call.reject("features is invalid: " + error);
                return;
            }
        } else {
            intent.putExtra("features", new ArrayList<String>());
        }

        // Unlike features, an absent origins option leaves no extra at all.
        if (call.hasOption("origins")) {
            try {
                JSArray jsOrigins = call.getArray("origins");
                ArrayList<String> origins = PortalUtil.toStringArrayList(jsOrigins);
                intent.putStringArrayListExtra("origins", origins);
            } catch (Exception error) {
                call.reject("origins is invalid: " + error);
                return;
            }
        }

        String location = call.getString("location");
        intent.putExtra("location", location);

        // baseLocation is added only when given, while location and icon are always put, even as
        // null.
        if (call.hasOption("baseLocation")) {
            String baseLocation = call.getString("baseLocation");
            intent.putExtra("baseLocation", baseLocation);
        }

        String icon = call.getString("icon");
        intent.putExtra("icon", icon);

        try {
            // The third argument must match the name of the @ActivityCallback method that receives
            // the result.
            startActivityForResult(call, intent, "onPortalResult");
        } catch (Exception error) {
            call.reject("Failed to open portal: " + error);
        }
    }

    /**
     * Emits the same "close" event JavaScript receives after a portal result, so other native code
     * can signal it too.
     */
    public void notifyPortalClosed(String appId) {
        JSObject obj = new JSObject();
        obj.put("appId", appId);

        this.notifyListeners("close", obj);
    }

    @ActivityCallback
    private void onPortalResult(PluginCall call, ActivityResult result) {
        // Without the saved call there is nothing to resolve, and no close event is sent.
        if (call == null) {
            return;
        }

        JSObject obj = new JSObject();
        Intent data = result.getData();

        // With no result intent, the call resolves with an empty object.
        if (data != null) {
            if (data.hasExtra(PortalActivity.RESULT_PAYLOAD)) {
                obj.put("payload", data.getStringExtra(PortalActivity.RESULT_PAYLOAD));
            }

            if (data.hasExtra(PortalActivity.RESULT_GO_TO_PATH)) {
                obj.put("goToPath", data.getStringExtra(PortalActivity.RESULT_GO_TO_PATH));
            }
        }

        // The call resolves before the close event, and the appId comes from the original call's
        // options.
        call.resolve(obj);
        notifyPortalClosed(call.getString("appId"));
    }
}
