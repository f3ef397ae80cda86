/*
 * Singleton source of extra request parameters for uploads.
 */
package app.upload;

import java.util.HashMap;

import app.atom.model.AtomSdk;

/**
* 获取额外的公共参数
*/

public class UploadExtras {

  private final static UploadExtras INSTANCE = new UploadExtras();

  private HashMap<String, String> extraParams = new HashMap<>();

  private UploadExtras() { }

  public static UploadExtras getInstance() {
    return INSTANCE;
  }

  @Deprecated
  public void putExtraParams(HashMap<String, String> params) {
    extraParams.putAll(params);
  }

  /**
   * Builds a new map from the SDK config's extra params on each call, so callers can change it
   * without affecting the source.
   */
  public HashMap<String, String> getExtraParams() {
    HashMap<String, String> rs_ = new HashMap<String, String>();
    rs_.putAll(AtomSdk.getAppEnv().getConfig().getExtraParams());
    return rs_;
  }
}
