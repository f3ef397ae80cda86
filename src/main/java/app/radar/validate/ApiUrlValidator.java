/*
 * Reports whether the provider's base URL is usable: it must be non-empty and must not contain the
 * staging marker.
 */
package app.radar.validate;

import android.text.TextUtils;

import app.radar.url.BaseUrlProvider;

public class ApiUrlValidator {
  private final BaseUrlProvider urlProvider;

  public ApiUrlValidator(BaseUrlProvider urlProvider) {
    this.urlProvider = urlProvider;
  }

  public boolean isUsable() {
    String url = urlProvider.getUrl();
    if (TextUtils.isEmpty(url)) {
      return false;
    }
    if (url.contains("staging.example")) {
      return false;
    }
    return true;
  }
}
