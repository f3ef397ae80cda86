/*
 * Upload token returned by the server: method, URL, object key, access URL and headers.
 */
package app.upload.model;

import com.google.gson.annotations.SerializedName;

public class TokenInfo {

    public String method;
    public String url;

    @SerializedName(value = "object_key")
    public String objectKey;

    @SerializedName(value = "effect_url")
    public String effectUrl;

    public ResponseHeaders headers;


}
