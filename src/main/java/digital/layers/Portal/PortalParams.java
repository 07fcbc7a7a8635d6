/*
 * What a portal is opened with, read from the extras LayersPortal.open puts on the intent. Its
 * preferences are kept per app id in PreferencesManager, so answers such as granted permissions
 * outlive the screen.
 */
package digital.layers.Portal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Fields whose extra is missing stay null, except features and origins, which fromIntent turns
 * into empty lists.
 */
public class PortalParams {
    public String id, alias, title, appId, appName, communityId, description, session, userId,
        accountId, accountToken, preferredTimezone, location, baseLocation, icon;
    public ArrayList<String> preferredLanguages, features, origins;

    public static PortalParams fromIntent(Intent intent, Context context) {
        PortalParams params = new PortalParams();
        params.id = intent.getStringExtra("id");
        params.alias = intent.getStringExtra("alias");
        params.title = intent.getStringExtra("title");
        params.appId = intent.getStringExtra("appId");
        params.appName = intent.getStringExtra("appName");
        params.communityId = intent.getStringExtra("communityId");
        params.description = intent.getStringExtra("description");
        params.session = intent.getStringExtra("session");
        params.userId = intent.getStringExtra("userId");
        params.accountId = intent.getStringExtra("accountId");
        params.accountToken = intent.getStringExtra("accountToken");
        params.preferredLanguages = intent.getStringArrayListExtra("preferredLanguages");
        params.preferredTimezone = intent.getStringExtra("preferredTimezone");
        params.location = intent.getStringExtra("location");
        params.baseLocation = intent.getStringExtra("baseLocation");
        params.icon = intent.getStringExtra("icon");
        params.features = intent.getStringArrayListExtra("features");
        // Only features and origins get an empty list; preferredLanguages stays null when absent.
        if (params.features == null) {
            params.features = new ArrayList<>();
        }
        params.origins = intent.getStringArrayListExtra("origins");
        if (params.origins == null) {
            params.origins = new ArrayList<>();
        }
        return params;
    }

    /**
     * The portal's own host is trusted, and so is any host matching one of its origins.
     */
    public boolean isTrustedDomain(@Nullable String host) {
        String location = baseLocation != null ? baseLocation : this.location;
        // The host must equal the parsed host exactly; a null host or a location without a host
        // falls through to the origins check.
        if (host != null && location != null && host.equals(Uri.parse(location).getHost())) {
            return true;
        }
        // origins is never null once built by fromIntent, so the check can use it directly.
        return PortalUtil.domainMatches(host, origins);
    }

    public void setPreference(String key, String value) {
        // Keys are scoped per app: appId "a1" and key "camera" store under "portal/a1/camera"; a
        // null appId becomes "null" in the key.
        PreferencesManager.getInstance().setPreference("portal/" + appId + "/" + key, value);
    }

    public boolean getPreferenceBool(String key) {
        // The null default selects the string getter, and only the exact string "yes" reads as
        // true; a missing key gives false.
        return "yes".equals(PreferencesManager.getInstance().getPreference("portal/" + appId + "/" + key, null));
    }
}
