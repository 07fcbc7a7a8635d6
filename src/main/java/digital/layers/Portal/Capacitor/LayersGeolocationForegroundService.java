/*
 * A foreground service that shares the device location for a limited time. onStartCommand shows an
 * ongoing notification with a stop action and asks the fused location provider for high-accuracy
 * updates at the given interval. Each update becomes a {latitude, longitude} object sent through
 * LayersApiClient on a background task. close unregisters the updates and stops the service. It
 * runs when the stop action sends running=false, when a timer set to the requested duration fires,
 * and from onDestroy. alreadyStarted keeps a second start request from adding another location
 * request while one is active.
 */
package digital.layers.Portal.Capacitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import digital.layers.Portal.LayersApiClient;
import digital.layers.Portal.R;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class LayersGeolocationForegroundService extends Service {
    private static final String TAG = "LayersGeolocationForegroundService";
    /**
     * The id of the ongoing notification passed to startForeground; Android requires it to be
     * non-zero.
     */
    private static final int FOREGROUND_ID = 1338;

    /**
     * createChannel and buildForegroundNotification must use the same id, or the notification has
     * no channel on Android O and later.
     */
    public static final String CHANNEL_ID = "geolocation";

    private LayersApiClient layersApiClient;

    /**
     * Created with no Looper argument, it posts to the thread that builds the service, the main
     * thread, which runs the close timer.
     */
    private final Handler handler = new Handler();

    /**
     * Set after a start request is handled and cleared by close.
     */
    private Boolean alreadyStarted = false;
    private Context context;

    private FusedLocationProviderClient locationClient;
    /**
     * Kept so close can unregister every callback passed to the fused provider.
     */
    private final Set<LocationCallback> locationCallbacks = new HashSet<>();

    /**
     * Sends one JSON location off the main thread. The result is null when post threw an
     * IOException, and onPostExecute logs it on the main thread.
     */
    private class PostTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String jsonData = strings[0];
            String responseBody = null;
            try {
                responseBody = post(jsonData);
            } catch (IOException e) {
                Log.e("PostTask", "Error during POST request", e);
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                Log.d("PostTask", result);
            } else {
                Log.e("PostTask", "Result is null");
            }
        }
    }

    /**
     * Returns its input, so a non-null task result means sendGeolocation returned without
     * throwing.
     */
    String post(String location) throws IOException {
        layersApiClient.sendGeolocation(location);
        return location;
    }

    private void callLayers(JSObject location) throws IOException {
        // String.valueOf gives the JSON text, e.g. {"latitude":-23.5,"longitude":-46.6}.
        new PostTask().execute(String.valueOf(location));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();
        this.layersApiClient = new LayersApiClient(this.context);
        this.locationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process died brings no intent: sharing resumes with the defaults
        if (intent == null) intent = new Intent();
        // On Android O and later, the channel must exist before startForeground posts the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        // Only an explicit running=false stops sharing. An intent without that extra starts it.
        if (intent.hasExtra("running") && !intent.getBooleanExtra("running", false)) {
            this.close();
            return START_STICKY;
        }

        // A repeated start keeps the running request and timer, and its interval and duration are
        // ignored.
        if (this.alreadyStarted) return START_STICKY;

        startForeground(FOREGROUND_ID, buildForegroundNotification());

        try {
            // Defaults are a 5000 ms interval and a 900000 ms, or 15 minute, duration.
            getLocation(intent.getIntExtra("interval", 5000), intent.getIntExtra("duration", 15 * 60 * 1000));
        } catch (Throwable t) {
            Log.e(TAG, "onHandleIntent: ", t);
        }

        // Set even when getLocation threw, so later start requests are skipped until close runs.
        this.alreadyStarted = true;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        this.close();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildForegroundNotification() {
        // The stop action sends running=false back to this service. The extras are fixed, so the
        // PendingIntent can be immutable.
        Intent stopIntent = new Intent(getApplicationContext(), LayersGeolocationForegroundService.class);
        stopIntent.putExtra("running", false);

        PendingIntent stopPendingIntent;
        // On O and later, getForegroundService starts the service through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopPendingIntent = PendingIntent.getForegroundService(
                getApplicationContext(), /*requestCode=*/0, stopIntent,
                PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            stopPendingIntent = PendingIntent.getService(
                getApplicationContext(), /*requestCode=*/0, stopIntent,
                PendingIntent.FLAG_IMMUTABLE
            );
        }

        NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(
            R.drawable.ic_share, "Parar de compartilhar",
            stopPendingIntent
        ).build();

        return new NotificationCompat.Builder(getApplicationContext(), LayersGeolocationForegroundService.CHANNEL_ID)
            .setContentTitle("Você está compartilhando sua localização em tempo real")
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_share)
            .addAction(stopAction)
            .build();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Default importance, with lights, vibration and sound turned off below, so updates
            // show quietly.
            NotificationChannel channel = new NotificationChannel(LayersGeolocationForegroundService.CHANNEL_ID, "Background Tracking", NotificationManager.IMPORTANCE_DEFAULT);

            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /*
     * Location Implementation
     */

    private void getLocation(int interval, int duration) {
        this.locationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        // The builder argument is the update interval in ms. setDurationMillis also makes the
        // provider stop delivering after the duration.
        LocationRequest locationRequest = new LocationRequest.Builder(interval)
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setDurationMillis(duration)
            .build();

        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                Log.i(TAG, "onLocationAvailability: ");
            }

            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                super.onLocationResult(locationResult);
                try {
                    // Only the newest fix of each batch is sent. An IOException is rethrown
                    // unchecked on the main thread.
                    callLayers(formatLocation(locationResult.getLastLocation()));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                Log.i(TAG, "onLocationResult: " + locationResult.getLastLocation().toString());
            }
        };

        this.locationCallbacks.add(callback);

        try {
            // getMainExecutor delivers callbacks on the main thread. Failures here, such as a
            // SecurityException when permission is missing, are only logged, and the stop timer is
            // still set.
            this.locationClient.requestLocationUpdates(locationRequest, getMainExecutor(), callback);
        } catch(Exception e) {
            Log.e(TAG, e.toString());
        }

        // stop sharing once the requested duration has elapsed
        this.handler.postDelayed(this::close, duration);
    }

    /**
     * Removes the notification with stopForeground(true) and then ends the service with stopSelf.
     */
    private void close() {
        for (LocationCallback callback : this.locationCallbacks) {
            this.locationClient.removeLocationUpdates(callback);
        }
        this.alreadyStarted = false;
        stopForeground(true);
        stopSelf();
    }

    /**
     * Only latitude and longitude are sent, with no accuracy or time.
     */
    public static JSObject formatLocation(Location location) {
        JSObject obj = new JSObject();
        obj.put("latitude", location.getLatitude());
        obj.put("longitude", location.getLongitude());
        return obj;
    }
}
