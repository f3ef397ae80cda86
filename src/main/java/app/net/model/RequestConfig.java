/*
 * Mutable holder for one request's URL, method, body, headers and extra data, passed by field
 * access. needParse starts as true.
 */
package app.net.model;

import java.util.HashMap;
import java.util.Map;

import app.network.NetworkManager.BuildType;
import app.network.NetworkManager.HttpMethod;

public class RequestConfig {

    public HashMap<String, Object> extInfo;

    public String reqUrl;
    public HttpMethod reqType;
    public BuildType buildType;
    public HashMap<String, Object> reqBody;
    public Map<String, String> headers;

    public boolean needParse = true;
}
