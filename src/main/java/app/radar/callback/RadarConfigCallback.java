/*
 * Receives loaded radar configs, flagged as new or not and as cached or not.
 */
package app.radar.callback;

import app.radar.model.RadarConfigModel;

public interface RadarConfigCallback {
  void onConfigsLoaded(
      boolean isNew,
      boolean cached,
      RadarConfigModel[] configs);
}
