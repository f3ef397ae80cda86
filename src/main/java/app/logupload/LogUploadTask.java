/*
 * Performs one log upload off the main thread. startInBackground runs packAndUpload on a new
 * thread, which flushes the Logger and walks each directory in the path set recursively. It drops
 * files whose full path matches the filter pattern and zips the rest into a millisecond-named
 * archive in the log directory. uploadFile then requests an upload target (URL and headers) for
 * that archive, PUTs the file there and, on finish, reports effect_url and records an
 * app_log_result event. Each UploadCallback call is posted to the main thread, with error codes
 * 1001 (no paths), 1002 (nothing to zip), 1003 (zip failed), 1004 (no upload target) and 1005
 * (upload failed).
 */
package app.logupload;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.atom.model.AtomSdk;
import app.json.JsonUtils;
import app.upload.entity.UploadFileEntity;
import app.core.log.upload.model.LogResultReport;
import app.upload.entity.UploadRequest;
import app.upload.entity.FileUploadInfo;
import app.upload.entity.UploadResponse;
import app.upload.checksum.Md5Utils;
import app.core.log.upload.util.LogDirectories;
import app.log.Logger;
import app.network.NetworkManager;
import app.net.model.JsonHolder;
import app.net.model.RequestConfig;
import p.a.t.request.BridgeCall;
import p.a.t.request.LegacyRequestListener;
import app.tracker.IkTracker;

public class LogUploadTask {

    /**
     * Every UploadCallback call goes through this handler, so callers receive events on the main
     * thread, not on the worker or network threads.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private LogUploadConfig config;
    /**
     * The manager's live set, not a copy. Iterating a copy-on-write set sees a snapshot, so paths
     * added during the walk are left for the next upload.
     */
    private CopyOnWriteArraySet logPaths;

    private UploadCallback callback;

    /**
     * Null keeps every collected file; otherwise a file is excluded when its whole path matches.
     */
    Pattern filterPattern = null;

    /**
     * Only stores its arguments; no work starts until startInBackground.
     */
    public LogUploadTask(LogUploadConfig config, CopyOnWriteArraySet logPaths, Pattern filterPattern, UploadCallback callback) {
        this.config = config;
        this.logPaths = logPaths;
        this.filterPattern = filterPattern;
        this.callback = callback;
    }

    /**
     * Starts one new thread per call, so calling it twice on the same task uploads the same set
     * twice.
     */
    public void startInBackground() {
        Thread thread = new Thread((new Runnable() {
            @Override
            public void run() {
                packAndUpload(logPaths);
            }
        }));
        thread.setName("LogUploadTask");
        thread.start();
    }

    private void packAndUpload(CopyOnWriteArraySet logPaths) {

        // Flush early logs to files.
        Logger.flush();

        // onStart is posted before any check, so a run that fails with 1001 or 1002 still delivers
        // onStart first and onError after it, in that order on the main queue.
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStart();
                }
            });
        }

        // 看是不是空
        if (logPaths != null && logPaths.size() > 0) {
            //有日志文件传过来
            String logFilePath = LogDirectories.getLogDirectory(config.getContext()) + File.separator + System.currentTimeMillis() + ".zip";
            // The archive is named after the current time in milliseconds. A failed createNewFile
            // is only printed, because FileOutputStream in zipFiles opens the path again anyway.
            File logFile = new File(logFilePath);
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            List<File> needUploadFiles = new ArrayList<>();
            // Only existing directories contribute files here. A path that is missing or names a
            // plain file is skipped without a message.
            for (Object o : logPaths) {
                String path = (String) o;
                File logPathFile = new File(path);

                //判断是否存在
                if (logPathFile.exists()) {
                    //判断是否是文件夹
                    if (logPathFile.isDirectory()) {
                        //listFiles 可能返回 null，需要判断
                        if (logPathFile.listFiles() != null) {
                            ArrayList<File> list = new ArrayList<>();
                            // collectFiles fills the list it is given and returns it, or returns
                            // null for an invalid path, which the null check below covers.
                            list = collectFiles(path, list);
                            if (list != null) {
                                needUploadFiles.addAll(list);
                            }
                        }
                    }
                }
            }
            List<File> filterList = filterFiles(needUploadFiles);
            // Reached when the paths held no files or the filter excluded all of them; the upload
            // stops with 1002.
            if (filterList.size() <= 0) {
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(1002, "Nothing in LogPath or LogPath is Wrong");
                        }
                    });
                }
                return;
            }
            //把过滤后的文件逐个打包
            zipFiles(logFile, filterList, new ZipCallback() {
                // zipFiles runs synchronously on this worker thread, so uploadFile also starts
                // from it.
                @Override
                public void onZipSuccess(File newFile) {
                    // 打包成功，然后对 newFile 进行上传
                    uploadFile(newFile);
                }

                @Override
                public void onZipFailure(Exception e) {
                    // Any IOException while zipping ends the run with 1003; nothing is uploaded.
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(1003, "ZipError");
                            }
                        });
                    }
                }
            });
        } else {
            //没有日志文件传入,直接报个错
            if (callback != null) {
                // A null or empty path set ends the run with 1001.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(1001, "No LogPaths");
                    }
                });
            }
        }
    }

    /**
     * Create entity list json string array.
     */
    private JSONArray buildEntityArray(List<UploadFileEntity> fileModels) {
        // Returns null for null or empty input. Each entity becomes {type, length, md5, task},
        // where md5 carries the Base64 digest, not the hex one. An entity whose put throws is left
        // out, so the array can be shorter than the list.
        if (fileModels != null && fileModels.size() > 0) {
            JSONArray array = new JSONArray();
            //新集合
            for (UploadFileEntity entity : fileModels) {
                JSONObject json = new JSONObject();
                try {
                    json.put("type", entity.type);
                    json.put("length", entity.length);
                    json.put("md5", entity.base64);
                    json.put("task", entity.task);
                    array.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return array;
        }
        return null;
    }

    /**
     * 递归收集目录下的所有文件
     */
    private ArrayList<File> collectFiles(String path, ArrayList<File> fileList) {
        // Depth-first walk that appends regular files to fileList and recurses into
        // subdirectories. Entries that are neither are skipped. Recursive calls ignore the return
        // value because they share fileList. Example: a directory holding x.log and sub/y.log
        // yields both files, in listFiles order. Returns null when the path is empty, missing or
        // not a directory.
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        File fileTree = new File(path);

        //判断是否存在
        if (!fileTree.exists()) {
            Logger.warn("IKLogUploadManager", "Find a non-existent path!!!  path info: " + path);
            return null;
        }
        //判断是否是文件夹
        if (!fileTree.isDirectory()) {
            Logger.warn("IKLogUploadManager", "Find a path which is not dir!!!  path info: " + path);
            return null;
        }

        File[] listFiles = fileTree.listFiles();
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length; i++) {
                File file = listFiles[i];
                if (file.isDirectory()) {
                    //        检测是否是目录，如果是递归，否则添加
                    collectFiles(file.getAbsolutePath(), fileList);
                } else if (file.isFile()) {
                    fileList.add(file);
                }
            }
        }
        return fileList;
    }

    /**
     * Entry names are a serial number plus the base name, so same-named files from different
     * directories do not collide. For example, /a/app.log and /b/app.log become 1_app.log and
     * 2_app.log. A path without '/' keeps its full path and does not advance the serial. Any
     * IOException aborts the whole archive, and onZipSuccess fires only after finish and close.
     */
    public void zipFiles(File zipFile, Iterable<File> files, ZipCallback callback) {
        try {
            ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(zipFile));
            String fileName;
            int serial = 1;
            for (File file : files) {
                if (file == null) {
                    continue;
                }
                //文件名前加上序号
                String canonicalPath = file.getAbsolutePath();
                int index = canonicalPath.lastIndexOf("/");
                if (index != -1) {
                    fileName = serial + "_" + canonicalPath.substring(index + 1);
                    serial++;
                } else {
                    fileName = canonicalPath;
                }
                ZipEntry zipEntry = new ZipEntry(fileName);
                outputStream.putNextEntry(zipEntry);
                FileInputStream inputStream = new FileInputStream(file);
                copyStream(inputStream, outputStream);
                inputStream.close();
                outputStream.closeEntry();
            }
            outputStream.finish();
            outputStream.close();
            if (callback != null) {
                callback.onZipSuccess(zipFile);
            }
        } catch (IOException iex) {
            if (callback != null) {
                callback.onZipFailure(iex);
            }
            iex.printStackTrace();
        }
    }

    /**
     * Copies in 2048-byte chunks until read returns -1. Neither stream is closed here; the caller
     * owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[2048];
        int byteCount;
        while ((byteCount = input.read(buffer)) != -1) {
            output.write(buffer, 0, byteCount);
        }
    }

    /**
     * A failed delete is only logged, and any exception is swallowed, so cleanup never interrupts
     * the callback that follows.
     */
    public static void deleteFile(File file) {
        try {
            if (!file.delete()) {
                Log.w("Uploader", "delete file failed, file = " + file);
            }
        } catch (Exception e) {
        }
    }

    private void fillFileDigest(UploadFileEntity fileEntity, File logFile) {
        // bytes is the file's MD5 digest (16 bytes): realMd5 gets its hex form and base64 its
        // Base64 form without line breaks, sent as "md5". If the digest fails both fields stay
        // unset; an encoding failure leaves base64 empty.
        byte[] bytes = Md5Utils.computeFileMd5(logFile);
        if (bytes != null) {
            fileEntity.realMd5 = Md5Utils.toHexMd5(bytes);
            String base64 = "";
            try {
                base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            fileEntity.base64 = base64;
        }
    }

    /**
     * zipFiles calls these synchronously on its own thread, so an implementation runs on the
     * upload worker, not the main thread.
     */
    public interface ZipCallback {
        void onZipSuccess(File file);

        void onZipFailure(Exception exception);
    }

    //调用接口，获取文件上传token
    private void uploadFile(final File file) {
        // Two steps: a POST describing the archive (type log, length, digest, task) returns an
        // upload target, and the file is then PUT to that target's url with its headers.
        final UploadRequest uploadBody = new UploadRequest();
        //文件实体
        final UploadFileEntity fileModel = new UploadFileEntity();
        fileModel.filePath = file.getAbsolutePath();
        fileModel.type = "log";
        fileModel.length = file.length();
        // task joins the atom app id and the current milliseconds with '/'.
        fileModel.task = AtomSdk.getAppEnv().getAtomModel().getIkAppId() + "/" + System.currentTimeMillis();
        uploadBody.uid = AtomSdk.getAppEnv().getAtomModel().getUid();
        //没有做计算md5,去计算下
        fillFileDigest(fileModel, file);
        ArrayList<UploadFileEntity> list = new ArrayList<>();
        list.add(fileModel);
        uploadBody.entityList = list;

        HashMap<String, Object> postValues = new HashMap<>();
        // The list always holds one entity, so buildEntityArray does not return null here. The
        // JSON round trip turns it into FileUploadInfo objects with the keys type, length, md5
        // and task.
        Object resources = JsonUtils.fromJsonList(buildEntityArray(uploadBody.entityList).toString(), FileUploadInfo.class);
        // The body is {resource: [one FileUploadInfo]}. It is sent with the TEXT build type,
        // unlike the JSON requests the manager builds.
        postValues.put("resource", resources);

        RequestConfig config = new RequestConfig();
        config.reqUrl = IkTracker.getInstance().formatWithParams(this.config.getUploadUrl(), AtomSdk.getAppEnv().getAtomModel().toAliasedMap());
        config.reqType = NetworkManager.HttpMethod.POST;
        config.buildType = NetworkManager.BuildType.TEXT;
        config.reqBody = postValues;
        JsonHolder<UploadResponse> informBody = new JsonHolder<>(UploadResponse.class);
        NetworkManager.getInstance().post(config, informBody, new NetworkManager.ResultCallback<UploadResponse>() {
            @Override
            public void onSuccess(UploadResponse response) {
                //注意此处没有callback接口直接反馈给业务方，需要下面上传成功才能反馈
                if (response != null && response.response != null && response.response.size() != 0 && response.response.get(0) != null && response.response.get(0).headers != null) {
                    //这里直接取了第0位置，主要是因为当前是单个文件上传
                    UploadFileEntity userfileModel = uploadBody.entityList.get(0);
                    userfileModel.uploadUrlEntity = response.response.get(0);
                    userfileModel.uploadState = 0;

                    //获取到了正式文件请求参数，需要做文件到服务器的上传
                    LinkedHashMap tempHeaders = new LinkedHashMap<>(userfileModel.uploadUrlEntity.headers);
                    LinkedHashMap<String, String> trueHeaders = new LinkedHashMap<>();
                    for (String key : (Set<String>) tempHeaders.keySet()) {
                        List value = (List) tempHeaders.get(key);
                        if (value != null && value.get(0) != null) {
                            trueHeaders.put(key, (String) value.get(0));
                        }
                        //value可能为多个，这里只取第0位
                    }
                    BridgeCall userbridgeCall = new BridgeCall();
                    userbridgeCall.callName = userfileModel.filePath;
                    userbridgeCall.reqUrl = userfileModel.uploadUrlEntity.url;
                    userbridgeCall.reqType = NetworkManager.HttpMethod.PUT;
                    // The Content-Type header value, if any, is passed along with the call; it is
                    // null when the target sent none.
                    userbridgeCall.callArgs = trueHeaders.get("Content-Type");
                    //根据上传结果的回调，通过外部接口反馈上传结果回调
                    NetworkManager.getInstance().uploadFileWithHeaders(userbridgeCall, trueHeaders, new LegacyRequestListener() {
                        @Override
                        public void onStart() {
                            // do nothing
                        }

                        @Override
                        public void onProgress(final long position, final long length, boolean done, int speed) {
                            if (callback != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProgress(position, length);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFinish() {
                            //上传成功
                            deleteFile(file);
                            // fileModel and userfileModel are the same object, entity 0 of the
                            // request, so the target stored in the token step is read here.
                            if (fileModel != null && fileModel.uploadUrlEntity != null) {
                                if (callback != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // effect_url is the URL the caller receives. Through
                                            // the manager's query path it also reaches
                                            // confirmFetchResult.
                                            callback.onSuccess(fileModel.uploadUrlEntity.effect_url);
                                        }
                                    });
                                }

                                LogResultReport logResultReport = new LogResultReport();
                                logResultReport.url = fileModel.uploadUrlEntity.effect_url;
                                // The same URL is also recorded as an app_log_result event,
                                // whether or not a callback is set.
                                IkTracker.getInstance().trackEvent(logResultReport, "app_log_result", "basic");

                            } else {
                                if (callback != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onError(1005, "UploadFileModel is Empty");
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onError(int error, String msg) {
                            // The archive is deleted on failure too. The listener's error and msg
                            // are not passed on; the caller always gets 1005 "Upload Error".
                            deleteFile(file);
                            if (callback != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError(1005, "Upload Error");
                                    }
                                });
                            }

                        }
                    });
                } else {
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(1004, "Get Token Failed");
                            }
                        });
                    }
                }

            }

            @Override
            public void onError(int code) {
                // A failed token request also deletes the archive and reports 1004, the same code
                // as a response without a usable target.
                deleteFile(file);
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(1004, "Get Token Failed");
                        }
                    });
                }
            }
        });

    }

    /**
     * 新增过滤的逻辑
     */
    private List<File> filterFiles(List<File> needUploadFiles) {
        // The pattern is an exclude list matched with matches(), so it must cover the whole path.
        // With .*\.tmp, /logs/a.tmp is dropped and /logs/a.log kept. A null pattern returns the
        // input list itself.
        if (filterPattern == null) {
            return needUploadFiles;
        } else {
            List<File> resultList = new ArrayList<>();
            if (needUploadFiles != null && !needUploadFiles.isEmpty()) {
                for (File item : needUploadFiles) {
                    String path = item.getPath();
                    Matcher matcher = filterPattern.matcher(path);
                    if (matcher.matches()) {
                        //被过滤的
                        Log.v("LogUploader", "日志上传，过滤文件：" + path);
                    } else {
                        //未被过滤的
                        resultList.add(item);
                    }
                }
            }
            return resultList;
        }
    }

}
