/*
 * Reads ah_cc and ah_lc through two ConfigReader lookups on each load call and keeps them in final
 * fields. Because the constructor is package-private, load is the way to get one from outside this
 * package.
 */
package app.atom.meta;

import android.content.Context;

import app.atom.model.util.ConfigReader;

/**
 * The channel code (cc) and lc configured for the app as meta-data ah_cc and ah_lc; null when not
 * configured, and AtomMeta then uses its defaults.
 */
public class CoreMeta {

    public final String cc;
    public final String lc;

    CoreMeta(String cc, String lc) {
        this.cc = cc;
        this.lc = lc;
    }

    public static CoreMeta load(Context context) {
        return new CoreMeta(ConfigReader.read(context, "ah_cc"), ConfigReader.read(context, "ah_lc"));
    }
}
