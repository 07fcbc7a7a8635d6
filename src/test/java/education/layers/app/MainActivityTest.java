/*
 * Checks that a freshly set up MainActivity registers seven named plugins, paints the bridge's web
 * view opaque black, creates the PreferencesManager instance and requests notification permission.
 */
package education.layers.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.getcapacitor.Bridge;

import digital.layers.Portal.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithPluginsBlackBridgeAndNotificationRequest() {
        PluginCalls.installWebView();
        // try-with-resources closes the controller and tears the activity down after the checks.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Bridge bridge = activity.getBridge();
            for (String plugin : new String[] { "LayersAuth", "LayersPortal", "LayersCore", "NativeLocalization", "FCM", "FirebaseAnalytics", "LayersAppConfig" }) {
                assertNotNull(plugin, bridge.getPlugin(plugin));
            }
            // 0xFF000000 is opaque black in ARGB.
            assertEquals(0xFF000000, shadowOf(bridge.getWebView()).getBackgroundColor());
            assertNotNull(PreferencesManager.getInstance());
            // Only the first permission of the last request is checked.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        }
    }
}
