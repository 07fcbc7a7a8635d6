/*
 * Fakes the device store's install-referrer service with Robolectric shadows and checks when the
 * referrer is saved. The referrer is written under the key referrer in the CapacitorStorage
 * preferences only when the install began at most fifteen minutes after the click. That is tested
 * at exactly 900 seconds through MainActivity start-up and at 901 seconds through
 * InstallReferrerHandler alone.
 */
package education.layers.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    private static final String STORE = "com.android.vending";

    /** The device's store app, answering with a click and an install begin this many seconds apart. */
    private static void installStore(long secondsFromClickToInstall) {
        // Registering the package, resolving the bind intent to the service, and binding it to the
        // stub below lets a bind to the store's referrer service reach that stub.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(STORE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = STORE;
        resolved.serviceInfo.name = service.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolved);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=invite");
                details.putLong("referrer_click_timestamp_seconds", 1_700_000_000L);
                details.putLong("install_begin_timestamp_seconds", 1_700_000_000L + secondsFromClickToInstall);
                return details;
            }
        });
    }

    private static String storedReferrer() {
        Context context = RuntimeEnvironment.getApplication();
        // Null means nothing has been stored under referrer.
        return context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("referrer", null);
    }

    @Test
    public void startStoresReferrerOfInstallWithinFifteenMinutes() {
        // 60 × 15 = 900 seconds, which is still inside the window.
        installStore(60 * 15);
        PluginCalls.installWebView();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper delivers the service connection and its answer before the stored
        // value is read.
        ShadowLooper.idleMainLooper();
        assertEquals("utm_source=invite", storedReferrer());
    }

    @Test
    public void laterInstallIsNotReferred() {
        // 901 seconds is one past the window, so nothing is stored.
        installStore(60 * 15 + 1);
        // The handler runs on its own here, with no activity built.
        new InstallReferrerHandler(RuntimeEnvironment.getApplication()).handle();
        ShadowLooper.idleMainLooper();
        assertNull(storedReferrer());
    }
}
