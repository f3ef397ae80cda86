/*
 * Sets the default locale to Germany before starting the app. It then checks what country_codes
 * answers. getRegion gives DE. getLocale gives language, country and a map of region names in the
 * requested language, so "fr" names DE "Allemagne". An unknown method answers notImplemented.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class CountryCodesTest {

    @Test
    public void regionAndLocaleComeFromTheDeviceLocaleThroughTheChannel() throws Exception {
        // Set before the app starts, so the values below come from this locale.
        Locale.setDefault(Locale.GERMANY);
        DartExecutor dart = Dart.startApp();

        assertEquals("success \"DE\"", Dart.call(dart, "country_codes", "getRegion", null).toString());

        Dart.Reply locale = Dart.call(dart, "country_codes", "getLocale", "fr");
        List<?> value = (List<?>) locale.value;
        assertEquals("de", value.get(0));
        assertEquals("DE", value.get(1));
        assertEquals("Allemagne", ((Map<?, ?>) value.get(2)).get("DE"));
        assertEquals("notImplemented", Dart.call(dart, "country_codes", "nope", null).kind);
    }
}
