/*
 * Reads the install referrer once through InstallReferrerClient and saves it under "referrer" in
 * the "CapacitorStorage" shared preferences. It does so only when the install began no more than
 * 15 minutes after the recorded click. handle() starts the connection, and the listener reads the
 * details on success and then always ends the connection.
 */
package education.layers.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class InstallReferrerHandler {
    private static final String TAG = "InstallReferrerHandler";

    private final Context context;
    private final InstallReferrerClient referrerClient;

    public InstallReferrerHandler(Context context) {
        this.context = context;
        this.referrerClient = InstallReferrerClient.newBuilder(context).build();
    }

    public void handle() {
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only OK leads to a read; the other codes, listed or not, skip straight to ending
                // the connection.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        onSetupOk();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        break;
                }
                // The referrer is read once, so the connection is not needed any more
                referrerClient.endConnection();
            }
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    private void onSetupOk() {
        try {
            Log.i(TAG, "onSetupOk called!");
            // getInstallReferrer can throw RemoteException, which is printed and leaves the
            // preferences untouched.
            ReferrerDetails response = referrerClient.getInstallReferrer();

            String referrerUrl = response.getInstallReferrer();
            long referrerClickTime = response.getReferrerClickTimestampSeconds();
            long appInstallTime = response.getInstallBeginTimestampSeconds();

            Log.i(TAG, "referrerUrl present: " + (referrerUrl != null));
            Log.i(TAG, "referrerClickTime: " + referrerClickTime);
            Log.i(TAG, "appInstallTime: " + appInstallTime);

            // A zero for either timestamp is treated as no referral.
            if (referrerClickTime == 0 || appInstallTime == 0) {
                Log.i(TAG, "Referrer was ignored");
                return;
            }

            // Ensure install is within a short time frame from the click,
            // otherwise ignore the referrer.
            long supposedReferrerTime = appInstallTime - referrerClickTime;
            // 60 * 15 is 900 seconds. Example: a click at 1000 and an install start at 1600 give
            // 600, which is kept, while an install at 2000 gives 1000, which is ignored. An
            // install start before the click gives a negative gap and is kept.
            boolean isReferredInstall = supposedReferrerTime <= 60 * 15;

            if (!isReferredInstall) {
                Log.i(TAG, "Referrer was ignored");
                return;
            }

            SharedPreferences settings = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // A null referrer passed to putString removes the key, per SharedPreferences.
            editor.putString("referrer", referrerUrl);
            // commit writes synchronously, and its success flag is not checked.
            editor.commit();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
