/*
 * Request config that carries a call name and its arguments as strings.
 */
package p.a.t.request;

import app.net.model.RequestConfig;

public class BridgeCall extends RequestConfig {
    public String callName;
    public String callArgs;
}
