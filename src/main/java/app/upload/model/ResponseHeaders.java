/*
 * Gson model that maps HTTP header names to lists of values. getContentType returns the first
 * Content-Type value, or null when that list is null or empty.
 */
package app.upload.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseHeaders {

    @SerializedName(value = "Authorization")
    public List<String> authorization;

    @SerializedName(value = "Date")
    public List<String> date;

    @SerializedName(value = "Content-Type")
    public List<String> contentType;

    public String getContentType()
    {
        return contentType != null && !contentType.isEmpty() ? contentType.get(0) : null;
    }
}
