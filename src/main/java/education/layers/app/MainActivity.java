/*
 * Starts the Capacitor app: registers the native plugins, installs the splash screen, initializes
 * preferences, and starts install referrer capture and the notification permission request. It
 * then lets BridgeActivity build the bridge and sets an edge-to-edge black background on its
 * WebView.
 */
package education.layers.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.community.fcm.FCMPlugin;
import com.getcapacitor.community.firebaseanalytics.FirebaseAnalytics;

import digital.layers.Portal.Capacitor.LayersAppConfig;
import digital.layers.Portal.Capacitor.LayersAuth;
import digital.layers.Portal.Capacitor.LayersCore;
import digital.layers.Portal.Capacitor.LayersPortal;
import digital.layers.Portal.Capacitor.NativeLocalization;
import digital.layers.Portal.Plugins.EdgeToEdge;
import digital.layers.Portal.PreferencesManager;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which creates the bridge with the plugins
    // registered so far.
    registerPlugin(LayersAuth.class);
    registerPlugin(LayersPortal.class);
    registerPlugin(LayersCore.class);
    registerPlugin(NativeLocalization.class);
    registerPlugin(FCMPlugin.class);
    registerPlugin(FirebaseAnalytics.class);
    registerPlugin(LayersAppConfig.class);

    // installSplashScreen is called before super.onCreate, as the splash screen library requires.
    SplashScreen.installSplashScreen(this);
    PreferencesManager.init(this.getApplicationContext());

    // Capture the install referrer
    InstallReferrerHandler referrerHandler = new InstallReferrerHandler(this);
    referrerHandler.handle();

    // Request permission to post notifications
    requestPostNotificationPermission();

    super.onCreate(savedInstanceState);

    // getBridge() is only available after super.onCreate has created the bridge.
    EdgeToEdge edgeToEdge = new EdgeToEdge(getBridge().getWebView());
    edgeToEdge.setBackgroundColor(Color.BLACK);
  }

  // Ask for permissions to push notifications (Android 13 and after)
  private void requestPostNotificationPermission() {
    // Before API 33 nothing is requested, and a permission already granted skips the prompt.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // registerForActivityResult is allowed here because the activity has not started yet. The
      // result is ignored, so a denial changes nothing.
      ActivityResultLauncher<String> requestPermissionLauncher =
          registerForActivityResult(
              new ActivityResultContracts.RequestPermission(), isGranted -> {});

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        // Directly ask for the permission
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
      }
    }
  }
}
