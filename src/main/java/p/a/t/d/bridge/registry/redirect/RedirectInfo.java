/*
 * Holds one call's redirect decision: whether it is allowed, the primary bridge type, and the
 * ordered list that type came from.
 */
package p.a.t.d.bridge.registry.redirect;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class RedirectInfo {
    public boolean allow;
    public String bridgeType;
    public List<String> bridgeTypes;

    RedirectInfo(boolean allow, String bridgeType) {
        this.allow = allow;
        this.bridgeType = bridgeType;
        // A null or empty type gives a null list; otherwise the list is a fixed-size list with one
        // element.
        this.bridgeTypes = TextUtils.isEmpty(bridgeType) ? null : Arrays.asList(bridgeType);
    }

    RedirectInfo(boolean allow, List<String> bridgeTypes) {
        this.allow = allow;
        // The primary type is always the first list entry, for example [h3, link] gives h3; a null
        // or empty list gives null.
        this.bridgeType = bridgeTypes != null && !bridgeTypes.isEmpty() ? bridgeTypes.get(0) : null;
        this.bridgeTypes = bridgeTypes;
    }

    @Override
    public String toString() {
        return "RedirectInfo{" +
                "allow=" + allow +
                ", bridgeType='" + bridgeType + '\'' +
                ", bridgeTypes=" + bridgeTypes +
                '}';
    }
}
