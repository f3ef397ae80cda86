/*
 * Settings the uploaders read: URLs, task prefix and chunk size.
 */
package app.upload;

public interface UploadConfig {

  String getUploadUrl();

  String getTokenUrl();

  String getTaskPrefix();

  int getChunkSizeLimit();
}
