/*
 * Switches the app locale to a language tag from JavaScript, defaulting to pt-BR, and applies it
 * to the default Locale and the context's resources.
 */
package digital.layers.Portal.Capacitor;

import android.content.res.Configuration;
import android.os.LocaleList;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.Locale;

@NativePlugin
public class NativeLocalization extends Plugin {
    @PluginMethod
    public void setLanguage(PluginCall call) {
        String languageCode = call.getString("languageCode", "pt-BR");
        // "pt-BR" or "pt_BR" gives language "pt" and country "BR"; "en" gives only a language, and
        // pieces after the second are ignored.
        String[] pieces = languageCode.split("[-_]");
        String language = pieces[0];
        String country = pieces.length > 1 ? pieces[1] : "";

        Locale locale;
        if (country.isEmpty()) {
            locale = new Locale(language);
        } else {
            locale = new Locale(language, country);
        }

        Locale.setDefault(locale);

        Configuration config = getContext().getResources().getConfiguration();
        config.setLocale(locale);
        config.setLocales(new LocaleList(locale));
        getContext().createConfigurationContext(config);
        // This applies the locale to the context's existing Resources, so later lookups through
        // them use it.
        getContext().getResources().updateConfiguration(config, getContext().getResources().getDisplayMetrics());

        call.resolve();
    }
}
