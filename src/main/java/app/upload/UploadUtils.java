/*
 * Static helpers for the sliced-upload requests: building the token URL with extra query params,
 * and reading a response's trace id for logs.
 */
package app.upload;

import java.util.HashMap;

import okhttp3.Response;

import app.timeconfig.net.UrlUtil;

/**
 * Helpers shared by the sliced-upload requests.
 */
public final class UploadUtils {

  private UploadUtils() { }

  /**
   * Appends the params to the url's query; null when the url does not parse.
   */
  public static String buildUrl(String url, HashMap<String, String> params) {
    return UrlUtil.appendParams(url, params);
  }

  /**
   * The server's X-Trace-Id header, or "" when it is absent.
   */
  public static String getTraceId(Response response) {
    // Mapped so callers can append the value to log text without a null check.
    String traceId = response.header("X-Trace-Id");
    return traceId == null ? "" : traceId;
  }
}
