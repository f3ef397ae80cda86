/*
 * Adds no members of its own; it is a BaseUrlProvider under a radar-specific type.
 */
package app.radar;

import app.radar.url.BaseUrlProvider;

public interface RadarProvider extends BaseUrlProvider {}
