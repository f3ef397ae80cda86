/*
 * Supplies the signing inputs. The package name is captured from the Context at construction. The
 * app key and secret are read from AtomSdk's configuration on every call, so later configuration
 * changes are picked up.
 */
package app.sign;

import android.content.Context;

import app.atom.model.AtomSdk;

class SignConfig {

    private final String packageName;

    SignConfig(Context context) {
        this.packageName = context.getPackageName();
    }

    String getAppKey() {
        return AtomSdk.env().config().appKey();
    }

    String getAppSecret() {
        return AtomSdk.env().config().appSecret();
    }

    String getPackageName() {
        return packageName;
    }
}
