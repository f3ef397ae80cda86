/*
 * Keeps the AtomSdk app environment's locale in step with the device. initLocale hands the
 * environment the context, then copies the country and language of the configuration locale into
 * it through an editor commit. clearLocaleCache resets the environment.
 */
package app.launcher.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import app.atom.model.AtomSdk;

public class LocaleHelper {
    public static void clearLocaleCache() {
        AtomSdk.getAppEnv().reset();
    }

    private static Locale getLocale(Context context) {
        final Resources resources = context.getResources();
        if (resources != null) {
            final Configuration configuration = resources.getConfiguration();

            if (configuration != null) {
                return configuration.locale;
            }
        }

        return null;
    }

    public static void initLocale(Context context) {
        AtomSdk.getAppEnv().updateContext(context);
        applyLocale(context);
    }

    private static void applyLocale(Context context) {
        final Locale locale = getLocale(context);
        // With no resources or configuration, the stored country and language are left unchanged.
        if (null != locale) {
            final AtomSdk.AtomEditor editor = AtomSdk.getAppEnv().getEditor();
            editor.setCountry(locale.getCountry());
            editor.setLanguage(locale.getLanguage());
            editor.commit();
        }
    }
}
