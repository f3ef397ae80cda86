/*
 * Answers calls on the Flutter method channel country_codes using the device's default locale. It
 * can return the language, the region, or both plus a map from every ISO country code to that
 * country's display name. onAttachedToEngine registers a handler, and onMethodCall dispatches on
 * the method name. Only getLocale reads the call argument, an optional language tag used to build
 * the map.
 */
package app.locale.plugin

import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.HashMap
import java.util.Locale

class CountryCodesPlugin : FlutterPlugin, MethodCallHandler {

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        val channel =
            MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "country_codes")

        // The handler is a new instance rather than this one; the class has no fields, so the two
        // are interchangeable.
        channel.setMethodCallHandler(CountryCodesPlugin())
    }


    /**
     * The channel was never stored in a field, so there is nothing to release on detach.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {}

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {

        when (call.method) {

            "getLanguage" -> {
                result.success(Locale.getDefault().language)
            }
            "getRegion" -> {
                result.success(Locale.getDefault().country)
            }
            "getLocale" -> {
                // The reply is a three-element list in fixed order (language, country, map), so
                // the Dart side must read it by position. A non-null argument that is not a String
                // makes the cast throw.
                result.success(
                    listOf(
                        Locale.getDefault().language,
                        Locale.getDefault().country,
                        buildCountryMap(call.arguments as String?)
                    )
                )
            }
            else -> {
                // Any other method name gets notImplemented, so the Dart call fails instead of
                // waiting.
                result.notImplemented()
            }
        }
    }

    /**
     * Helper for building country map for given locale.
     */
    private fun buildCountryMap(locale: String?): Map<String, String> {
        val countries: MutableMap<String, String> = HashMap()
        // Used whenever no tag is passed; with a default locale of en-US, loc is "en-US".
        val loc: String = Locale.getDefault().toLanguageTag()
        val ctTags = Locale.getISOCountries()
        for (countryTag in ctTags) {
            val ctLocale = Locale(locale ?: loc, countryTag)
            val prettyCtName: String =
                ctLocale.getDisplayCountry(Locale.forLanguageTag(locale ?: loc)) ?: ""
            countries[countryTag.uppercase(Locale.getDefault())] = prettyCtName
        }
        return countries
    }

    companion object
}
