/*
 * Supplies the base URL that request code builds on.
 */
package app.radar.url;

public interface BaseUrlProvider {
  String getUrl();
}
