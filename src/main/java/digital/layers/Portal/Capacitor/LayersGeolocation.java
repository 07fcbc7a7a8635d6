/*
 * Shares the device location from a portal: start asks for the location permission (request code
 * 100, whose result the activity forwards) and then runs LayersGeolocationForegroundService, which
 * sends each fix to the API until the duration ends.
 */
package digital.layers.Portal.Capacitor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import digital.layers.Portal.Async.Promise;

public class LayersGeolocation {
    /**
     * The same code is passed to requestPermissions below, so the activity can route this
     * request's result to onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE = 100;
    private final Activity activity;
    /**
     * Holds the one start call waiting for a permission answer; a second start before the answer
     * overwrites both fields.
     */
    private Intent pendingIntent;
    private Promise<Object> pendingPromise;

    public LayersGeolocation(Activity activity) {
        this.activity = activity;
    }

    public void start(int interval, int duration, Promise<Object> promise) {
        Intent intent = new Intent(activity, LayersGeolocationForegroundService.class);
        intent.putExtra("interval", interval);
        intent.putExtra("duration", duration);
        // Only fine location is checked; when it is already granted, the service starts without a
        // prompt.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startService(intent, promise);
            return;
        }
        pendingIntent = intent;
        pendingPromise = promise;
        ActivityCompat.requestPermissions(
            activity,
            new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
            REQUEST_CODE
        );
    }

    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // Nothing pending means the answer has already been handled, so the promise is not settled
        // twice.
        if (pendingIntent == null) return;
        Intent intent = pendingIntent;
        Promise<Object> promise = pendingPromise;
        // Cleared before acting, so a repeated callback returns early above.
        pendingIntent = null;
        pendingPromise = null;
        // Any single grant is enough: granting only coarse location still starts the service. An
        // empty grantResults, as when the request is interrupted, falls through to rejection.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                startService(intent, promise);
                return;
            }
        }
        promise.reject(new Exception("Location permission denied"));
    }

    private void startService(Intent intent, Promise<Object> promise) {
        ContextCompat.startForegroundService(activity, intent);
        // Resolves as soon as the service is asked to start, before any location is sent.
        promise.resolve(true);
    }
}
