/*
 * Fallback values for upload settings; each method ignores the UploadConfig argument it takes.
 */
package app.upload;

import android.text.TextUtils;

import app.atom.model.AtomSdk;
import app.log.Logger;
import p.a.serviceinfo.ConfigStore;

public final class UploadDefaults {

  /**
   * Returns the SDK config's host whatever uploadConfig holds.
   */
  public static String getUploadHost(UploadConfig uploadConfig) {
    return AtomSdk.getAppEnv().getConfig().getHost();
  }

  /**
   * 默认从serviceinfo获取 getMultiFragmentTokenUrl
   */
  public static String getMultiFragmentTokenUrl(UploadConfig uploadConfig) {
    String ret = "";
    try {
      // Looks up the chunked-upload token URL in ConfigStore; an empty result is only logged.
      ret = ConfigStore.getInstance().getUrl("MULTI_UPLOAD_TOKEN");
      if (TextUtils.isEmpty(ret)) {
        Logger.error("IkUploader","serviceinfo 未配置分片上传服务地址");
      }
    } catch (Throwable th) {
      // Only missing class or method errors, when ConfigStore is not linked in, are turned into
      // ""; any other throwable is rethrown.
      if ((th instanceof NoClassDefFoundError)
          || (th instanceof NoSuchMethodError)
          || (th instanceof ClassNotFoundException)
          || (th instanceof NoSuchMethodException)) {
        Logger.error("IkUploader","获取分片上传token失败：未集成serviceinfo，请自行实现getMultiFragmentTokenUrl方法，设置分片上传地址");
        ret = "";
      } else {
        throw th;
      }
    }
    return ret;
  }

  /**
   * 分片上传默认分片大小
   */
  public static final int DEFAULT_CHUNK_SIZE_LIMIT = 1024 * 1024;

  public static int getChunkSize(UploadConfig uploadConfig) {
    // Always 1024 * 1024 = 1,048,576 bytes.
    return DEFAULT_CHUNK_SIZE_LIMIT;
  }
}
