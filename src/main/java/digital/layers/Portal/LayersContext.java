/*
 * The user's context as the web app last reported it through LayersCore: preferred languages, most
 * preferred first, and the preferred time zone. LayersPortal hands both on to each portal.
 */
package digital.layers.Portal;

import java.util.ArrayList;

public class LayersContext {
    private final ArrayList<String> preferredLanguages;
    private final String preferredTimezone;

    public LayersContext(ArrayList<String> preferredLanguages, String preferredTimezone) {
        this.preferredLanguages = preferredLanguages;
        this.preferredTimezone = preferredTimezone;
    }

    public ArrayList<String> getPreferredLanguages() {
        return preferredLanguages;
    }

    public String getPreferredTimezone() {
        return preferredTimezone;
    }
}
