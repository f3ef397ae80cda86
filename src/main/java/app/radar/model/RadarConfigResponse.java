/*
 * API response whose data payload is a single radar config.
 */
package app.radar.model;

import app.net.model.ApiResponse;

public class RadarConfigResponse extends ApiResponse {
  public RadarConfigModel data;
}
