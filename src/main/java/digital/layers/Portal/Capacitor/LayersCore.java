/*
 * Keeps the user's context that the web app sets, so native screens opened later (portals) get
 * the same languages and time zone. The last loaded instance is the one LayersPortal reads.
 */
package digital.layers.Portal.Capacitor;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import digital.layers.Portal.LayersContext;
import digital.layers.Portal.PortalUtil;

import java.util.ArrayList;

@CapacitorPlugin(name = "LayersCore")
public class LayersCore extends Plugin {
    private static LayersCore instance;
    private LayersContext layersContext;

    @Override
    public void load() {
        super.load();
        LayersCore.instance = this;
    }

    public static LayersCore getInstance() {
        return LayersCore.instance;
    }

    public LayersContext getLayersContext() {
        return layersContext;
    }

    @PluginMethod()
    public void setContext(PluginCall call) {
        try {
            JSArray languages = call.getArray("preferredLanguages", new JSArray());
            ArrayList<String> preferredLanguages = PortalUtil.toStringArrayList(languages);
            layersContext = new LayersContext(preferredLanguages, call.getString("preferredTimezone"));
            call.resolve();
        } catch (Exception error) {
            call.reject("preferredLanguages is invalid: " + error);
        }
    }
}
