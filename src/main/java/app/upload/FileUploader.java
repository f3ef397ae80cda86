/*
 * Uploads one file in two network steps. It first POSTs the file's type, length, Base64 MD5, task
 * and opt to the configured upload URL, and the response supplies a target URL and headers; it
 * then PUTs the file to that target. uploadFile checks the input and builds an UploadRequest
 * holding a single UploadFileEntity. UploadCallback handles the first response and starts the PUT,
 * and ProgressListener relays the transfer events. Every UploadListener call is posted through
 * mainHandler, so listener methods run on the main looper thread.
 */
package app.upload;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.atom.model.AtomSdk;
import app.json.JsonUtils;
import app.network.NetworkManager;
import p.a.t.callback.RequestListener;
import app.net.model.JsonHolder;
import app.net.model.RequestConfig;
import p.a.t.request.BridgeCall;
import app.upload.checksum.Md5Utils;
import app.upload.entity.FileUploadInfo;
import app.upload.entity.UploadFileEntity;
import app.upload.entity.UploadRequest;
import app.upload.entity.UploadResponse;
import app.timeconfig.net.UrlUtil;
import okhttp3.Response;

public class FileUploader {
  /**
   * The nested callbacks reach this handler through their uploader reference.
   */
  Handler mainHandler = new Handler(Looper.getMainLooper());
  @Deprecated
  void upload(String uploadType, String filePath,
      HashMap<String, String> parameter,
      HashMap<String, String> extraParams,
      String report, final UploadListener listener) {

    // Extra params go into the UploadExtras singleton, so they outlive this call.
    if (extraParams != null) {
      UploadExtras.getInstance().putExtraParams(extraParams);
    }

    // Only the "task" key is read; with a null map the task is "", and uploadFile then generates
    // one.
    final String taskValue = parameter == null ? "" : parameter.get("task");
    this.uploadFile(uploadType, filePath, taskValue, report, listener);
  }

  void uploadFile(String uploadType, String filePath, final String task,
      String report, final UploadListener listener) {

    // This stays null until UploadManager.init has run, which gives error 1006.
    UploadConfig config = UploadManager.getInstance().getConfig();

    if (config == null) {
      if (listener != null) {
        mainHandler.post(new Runnable() {
          @Override public void run() {
            listener.onError(1006, "config is null!");
          }
        });
      }
      return;
    }

    // The checks run in order (config, then path, then existence), and the first failure returns
    // before any network call.
    if (TextUtils.isEmpty(filePath)) {
      if (listener != null) {
        mainHandler.post(new Runnable() {
          @Override public void run() {
            listener.onError(1002, "file path is empty!");
          }
        });
      }
      return;
    }

    File file = new File(filePath);
    if (!file.exists()) {
      if (listener != null) {
        mainHandler.post(new Runnable() {
          @Override public void run() {
            listener.onError(1001, "no such file!");
          }
        });
      }
      return;
    }

    UploadRequest uploadRequest = new UploadRequest();
    UploadFileEntity uploadFileEntity = new UploadFileEntity();
    uploadFileEntity.filePath = file.getAbsolutePath();
    uploadFileEntity.type = uploadType;
    uploadFileEntity.length = file.length();
    // A null or empty task is replaced by prefix + "/" + current millis, e.g. prefix "img" at 1234
    // ms gives "img/1234".
    uploadFileEntity.task =
        TextUtils.isEmpty(task) ? config.getTaskPrefix() + "/" + System.currentTimeMillis() : task;
    uploadFileEntity.opt = report == null ? "" : report;
    uploadRequest.uid = AtomSdk.getAppEnv().getConfig().getUid();
    // Fills realMd5 (hex, later handed to onSuccess) and base64 (sent to the server as "md5").
    computeFileInfo(uploadFileEntity, file);

    ArrayList<UploadFileEntity> entityList = new ArrayList<UploadFileEntity>();
    entityList.add(uploadFileEntity);
    uploadRequest.entityList = entityList;

    HashMap<String, Object> uploadRequestParams = new HashMap<String, Object>();

    // The entities go to JSON through toJsonArray and are parsed back as FileUploadInfo, so the
    // resource list is built only from the five keys written there.
    List<FileUploadInfo> listFileUploadInfoBean = JsonUtils.fromJsonList(
        toJsonArray(uploadRequest.entityList).toString(), FileUploadInfo.class);

    uploadRequestParams.put("resource", listFileUploadInfoBean);

    RequestConfig requestConfig = new RequestConfig();
    // The extra params are appended to the upload URL as query parameters.
    requestConfig.reqUrl = UrlUtil.appendParams(config.getUploadUrl(), UploadExtras.getInstance().getExtraParams());
    requestConfig.reqType = NetworkManager.HttpMethod.POST;
    requestConfig.buildType = NetworkManager.BuildType.TEXT;
    requestConfig.reqBody = uploadRequestParams;

    JsonHolder<UploadResponse> jsonHolder = new JsonHolder<UploadResponse>(UploadResponse.class);

    // The request travels with the callback so that onSuccess can find the entity for the second
    // step.
    NetworkManager.getInstance().post(requestConfig, jsonHolder, new UploadCallback(this, listener, uploadRequest));
  }

  /**
   * Returns null for a null or empty list. An entity whose put throws JSONException is logged and
   * left out of the array.
   */
  private JSONArray toJsonArray(List<UploadFileEntity> entityList) {
    JSONArray resultJsonArray = null;
    if (entityList != null && entityList.size() > 0) {
      resultJsonArray = new JSONArray();
      for (UploadFileEntity uploadFileEntity : entityList) {
        JSONObject jsonObject = new JSONObject();
        try {
          jsonObject.put("type", uploadFileEntity.type);
          jsonObject.put("length", uploadFileEntity.length);
          jsonObject.put("md5", uploadFileEntity.base64);
          jsonObject.put("task", uploadFileEntity.task);
          jsonObject.put("opt", uploadFileEntity.opt);

          resultJsonArray.put(jsonObject);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    return resultJsonArray;
  }

  /**
   * If the MD5 computation returns null, both fields stay unset; if only the Base64 encoding
   * fails, base64 becomes "".
   */
  private void computeFileInfo(UploadFileEntity entity, File file) {
    byte[] md5 = Md5Utils.computeFileMd5(file);
    if (md5 != null) {
      entity.realMd5 = Md5Utils.toHexMd5(md5);

      String base64Value = "";
      try {
        base64Value = Base64.encodeToString(md5, Base64.NO_WRAP);
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }

      entity.base64 = base64Value;
    }
  }

  /**
   * Handles the first (POST) response and starts the PUT. It keeps the uploader for its handler
   * and the request for its entity.
   */
  static class UploadCallback implements NetworkManager.ResultCallback<UploadResponse> {
    final FileUploader uploader;
    final UploadListener listener;
    final UploadRequest request;

    UploadCallback(FileUploader uploader, UploadListener listener, UploadRequest request) {
      this.uploader = uploader;
      this.listener = listener;
      this.request = request;
    }

    @Override
    public void onError(int errorCode) {
      // The network error code is dropped, and the listener always gets 1004.
      if (listener != null) {
        uploader.mainHandler.post(new TokenErrorRunnable(this));
      }
    }

    @Override
    public void onSuccess(UploadResponse uploadResponse) {
      // Only element 0 of the response is used, so a null or empty list or missing headers counts
      // as the same 1004 failure.
      if (uploadResponse == null || uploadResponse.response == null || uploadResponse.response.size() <= 0
          || uploadResponse.response.get(0) == null || uploadResponse.response.get(0).headers == null) {
        if (listener != null) {
          uploader.mainHandler.post(new ResponseErrorRunnable(this));
        }
        return;
      }

      UploadFileEntity entity = request.entityList.get(0);
      entity.uploadUrlEntity = uploadResponse.response.get(0);
      entity.uploadState = 0;

      // Keeps only the first value of each header, and drops keys whose list or first value is
      // null.
      Map<String, List<String>> response = new LinkedHashMap<String, List<String>>(
          entity.uploadUrlEntity.headers);
      Map<String, String> headers = new LinkedHashMap<String, String>();
      for (String key : response.keySet()) {
        List<String> vals = response.get(key);
        if (vals != null && vals.get(0) != null) {
          headers.put(key, vals.get(0));
        }
      }

      BridgeCall aHRequest = new BridgeCall();

      aHRequest.callName = entity.filePath;
      aHRequest.reqUrl = entity.uploadUrlEntity.url;
      aHRequest.reqType = NetworkManager.HttpMethod.PUT;
      // Gets the server-supplied Content-Type, or null when none was sent.
      aHRequest.callArgs = headers.get("Content-Type");
      aHRequest.headers = headers;

      // PUTs the local file at filePath to the URL returned by the server.
      NetworkManager.getInstance().uploadFile(aHRequest,
          new ProgressListener(this, entity));
    }

    /**
     * This runnable and ResponseErrorRunnable report the same code and message, so the listener
     * cannot tell a network error from a malformed response.
     */
    static class TokenErrorRunnable implements Runnable {
      final UploadCallback callback;

      TokenErrorRunnable(UploadCallback callback) {
        this.callback = callback;
      }

      @Override
      public void run() {
        callback.listener.onError(1004, "Get Token Failed");
      }
    }

    static class ResponseErrorRunnable implements Runnable {
      final UploadCallback callback;

      ResponseErrorRunnable(UploadCallback callback) {
        this.callback = callback;
      }

      @Override
      public void run() {
        callback.listener.onError(1004, "Get Token Failed");
      }
    }

    /**
     * Bridges RequestListener events from the PUT to the UploadListener, posting each one to the
     * main thread.
     */
    static class ProgressListener implements RequestListener {
      final UploadCallback callback;
      final UploadFileEntity entity;

      ProgressListener(UploadCallback callback, UploadFileEntity entity) {
        this.callback = callback;
        this.entity = entity;
      }

      @Override
      public void onProgress(long current, long total, boolean done, int progress) {
        if (callback.listener != null) {
          // The done flag and the progress percentage are not forwarded; only the byte counts are.
          callback.uploader.mainHandler.post(new ProgressRunnable(this, current, total));
        }
      }

      @Override
      public void onStart() {
        if (callback.listener != null) {
          callback.uploader.mainHandler.post(new StartRunnable(this));
        }
      }

      @Override
      public void onResponse(String url, Response response) {
        if (callback.listener == null) {
          return;
        }
        // When the server sent an effect_url, the listener receives that instead of the upload
        // URL.
        if (entity != null && entity.uploadUrlEntity != null && entity.uploadUrlEntity.effect_url != null) {
          String effectUrl = entity.uploadUrlEntity.effect_url;
          callback.uploader.mainHandler.post(new EffectUrlRunnable(this, effectUrl, response));
        }else{
          callback.uploader.mainHandler.post(new SuccessRunnable(this, response));
        }
      }

      @Override
      public void onError(int errorCode, String message) {
        if (callback.listener != null) {
          // The original code and message are replaced by 1005 "Upload Error".
          callback.uploader.mainHandler.post(new UploadErrorRunnable(this));
        }
      }

      static class StartRunnable implements Runnable {
        final ProgressListener progressListener;

        StartRunnable(ProgressListener progressListener) {
          this.progressListener = progressListener;
        }

        @Override
        public void run() {
          progressListener.callback.listener.onStart();
        }
      }

      static class ProgressRunnable implements Runnable {

        final ProgressListener progressListener;
        final long current;
        final long total;

        ProgressRunnable(ProgressListener progressListener, long current, long total) {
          this.progressListener = progressListener;
          this.current = current;
          this.total = total;
        }

        @Override
        public void run() {
          progressListener.callback.listener.onProgress(current, total);
        }
      }

      static class EffectUrlRunnable implements Runnable {

        final ProgressListener progressListener;
        final Response response;
        final String effectUrl;

        EffectUrlRunnable(ProgressListener progressListener, String effectUrl, Response response) {
          this.progressListener = progressListener;
          this.effectUrl = effectUrl;
          this.response = response;
        }

        @Override
        public void run() {
          // Passes the hex MD5 from computeFileInfo along with the PUT response headers.
          progressListener.callback.listener.onSuccess(effectUrl,
              progressListener.entity.realMd5, response.headers());
        }
      }

      static class SuccessRunnable implements Runnable {
        final ProgressListener progressListener;
        final Response response;

        SuccessRunnable(ProgressListener progressListener, Response response) {
          this.progressListener = progressListener;
          this.response = response;
        }

        @Override
        public void run() {
          progressListener.callback.listener.onSuccess(
              progressListener.entity.uploadUrlEntity.url, progressListener.entity.realMd5, response.headers());
        }
      }

      static class UploadErrorRunnable implements Runnable {

        final ProgressListener progressListener;

        UploadErrorRunnable(ProgressListener progressListener) {
          this.progressListener = progressListener;
        }

        @Override
        public void run() {
          progressListener.callback.listener.onError(1005, "Upload Error");
        }
      }
    }
  }
}
