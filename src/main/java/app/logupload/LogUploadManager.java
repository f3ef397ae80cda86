/*
 * Coordinates on-demand log upload as a process-wide singleton. initialize stores the config once
 * and arranges a single status query. That query runs when the main looper next goes idle, or ten
 * seconds later before API 23, and waits for the first foreground event if the app starts in the
 * background. When the query returns status 1, uploadLogs adds the Logger's current log path to
 * the shared path set and hands the set, with the current filter pattern, to a new LogUploadTask;
 * a successful upload then sends its URL to confirmFetchResult. registerShake adds a second
 * trigger that uploads the same set on every shake. queryFetchTask, confirmFetchResult and
 * startUpload log and return, and registerShake throws, while no config is stored.
 */
package app.logupload;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

import app.atom.model.AtomModel;
import app.atom.model.AtomSdk;
import app.sdk.foreground.ForegroundListener;
import app.sdk.foreground.ForegroundTracker;
import app.core.log.upload.model.LogFetchResponse;
import app.core.log.upload.shake.ShakeDetector;
import app.log.Logger;
import app.network.NetworkManager;
import app.net.model.ApiResponse;
import app.net.model.JsonHolder;
import app.net.model.RequestConfig;
import app.tracker.IkTracker;

/**
 * 日志收集模块
 */
public class LogUploadManager {

    private static final String TAG = "IKLogUploadManager";

    /**
     * Created eagerly at class load, so getInstance needs no locking and every caller shares the
     * same config, path set and shake detector.
     */
    private static final LogUploadManager instance = new LogUploadManager();
    /**
     * Paths collected for upload. The copy-on-write set lets a LogUploadTask thread iterate it
     * while other threads add to it, and it collapses duplicates to one entry. Nothing in these
     * classes removes a path, so each upload covers every path added so far.
     */
    private final CopyOnWriteArraySet<String> logPaths = new CopyOnWriteArraySet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until initialize succeeds; the other methods use it as the initialized flag. A second
     * initialize leaves the first config in place.
     */
    private LogUploadConfig config;
    /**
     * Set by registerShake and cleared by unregisterShake; the shake listener stops and restarts
     * it around each upload, so it is read from the listener's thread as well.
     */
    private ShakeDetector shakeDetector;

    /**
     * Pattern for paths to exclude; null means keep everything. It is read when each upload
     * starts, so setFilterRegex affects only later uploads.
     */
    private Pattern filterPattern = null;

    private LogUploadManager() {

    }

    public static LogUploadManager getInstance() {
        return instance;
    }

    /**
     * 延时执行 log 信息查询，优先保证主线程任务执行
     */
    private void scheduleQuery() {
        //使用idle时机
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the query runs the first time the main queue has no pending messages.
            // Returning false removes the idle handler, so it fires once.
            Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    queryFetchTask();
                    return false;
                }
            });
        } else {
            //这里是延迟10S
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fallback below API 23, where Looper.getQueue is not available: the query
                    // runs once, after a fixed 10 000 ms delay.
                    queryFetchTask();
                }
            }, 10 * 1000);
        }
    }

    /**
     * The version check runs first, so an unsupported atom library throws Error even when config
     * is null. A null config throws RuntimeException, and a null context or an empty result or
     * status URL throws IllegalArgumentException, all before anything is stored.
     */
    public void initialize(LogUploadConfig config) {
        checkIkAtomVersion();
        if (config == null) {
            throw new RuntimeException("LogUploadConfig is NULL!!!");
        }
        if (config.getContext() == null) {
            throw new IllegalArgumentException("Context is empty.");
        }

        if (TextUtils.isEmpty(config.getResultUpdateUrl())) {
            throw new IllegalArgumentException("Result update url is empty, check your 'getResultUpdateUrl' function.");
        }

        if (TextUtils.isEmpty(config.getStatusQueryUrl())) {
            throw new IllegalArgumentException("Status query url is empty, check your 'getStatusQueryUrl' function.");
        }

        // Validation comes before this check, so a second call with an invalid config still throws
        // instead of being ignored.
        if (this.config != null) {
            Logger.notice(TAG, "IKLogUploader has been initialized, reject to re-initialize.");
            return;
        }
        this.config = config;

        ForegroundTracker foregroundTracker = ForegroundTracker.getInstance();
        // In the background the query waits for the next onForeground event; the listener removes
        // itself, so it schedules exactly once. In the foreground the query is scheduled at once.
        if (!foregroundTracker.isForeground()) {
            foregroundTracker.addListener(new ForegroundListener() {
                @Override
                public void onForeground() {
                    ForegroundTracker.getInstance().removeListener(this);
                    scheduleQuery();
                }

                @Override
                public void onBackground() {
                }
            });
        } else {
            scheduleQuery();
        }

        Logger.info(TAG, "IKLogUploader is initialized.");
    }

    /**
     * 确认文件上传结果
     */
    public void confirmFetchResult(String fileUrl) {
        // Sends the uploaded file's URL to the result-update endpoint. The outcome is only logged
        // and never reaches the caller, and nothing is sent before initialize.
        if (config == null) {
            Logger.warn(TAG, "IKLogFetcher is not initialized, reject to confirm fetch result.");
            return;
        }
        Logger.debug(TAG, "confirming log file fetch result ...");

        // This local RequestConfig shadows the config field, so the stored LogUploadConfig is
        // reached through this.config below.
        RequestConfig config = new RequestConfig();
        // The endpoint is formatted with the atom model's aliased map as parameters, the same way
        // queryFetchTask builds its URL.
        config.reqUrl = IkTracker.getInstance().formatWithParams(this.config.getResultUpdateUrl(), AtomSdk.getAppEnv().getAtomModel().toAliasedMap());
        config.reqType = NetworkManager.HttpMethod.POST;
        config.buildType = NetworkManager.BuildType.JSON;
        config.reqBody = new HashMap<>();
        config.reqBody.put("app_name", this.config.getAppName());
        HashMap<String, String> urlParam = new HashMap<>();
        // The JSON body is {app_name, result: {url}}. urlParam is put into the body before it is
        // filled, which works because the map holds a reference to it.
        config.reqBody.put("result", urlParam);
        urlParam.put("url", fileUrl);
        JsonHolder<ApiResponse> informBody = new JsonHolder<>(ApiResponse.class);
        NetworkManager.getInstance().post(config, informBody, new NetworkManager.ResultCallback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (response == null) {
                    Logger.warn(TAG, "Confirm log file fetch result failed, no response.");
                    return;
                }
                // dm_error 0 means success; any other value is logged with error_msg. No retry
                // follows in either case.
                if (response.dm_error == 0) {
                    Logger.info(TAG, "Confirm log file fetch result successfully.");
                } else {
                    Logger.warn(TAG, "Confirm log file fetch result failed, error code: " + response.dm_error + ", error msg: " + response.error_msg + ".");
                }
            }

            @Override
            public void onError(int code) {
                Logger.warn(TAG, "Confirm log file fetch result failed, caused by network request, network error code: " + code + ".");
            }
        });
    }

    /**
     * 新增过滤的配置
     */
    public void setFilterRegex(String filter) {
        // Null or empty clears the filter. An invalid regex throws IllegalArgumentException and
        // leaves the previous pattern unchanged, because compile fails before the assignment.
        if (filter == null || filter.isEmpty()) {
            filterPattern = null;
        } else {
            try {
                filterPattern = Pattern.compile(filter);
            } catch (Exception e) {
                throw new IllegalArgumentException("你写的字符串:" + filter + "，不是合格的正则表达式，请好好检查检查", e);
            }
        }
    }

    /**
     * Stops and drops the shake detector so later shakes trigger nothing. Calling it with no
     * detector registered only logs.
     */
    public void unregisterShake() {
        mainHandler.removeCallbacksAndMessages(null);
        if (shakeDetector != null) {
            shakeDetector.stop();
            shakeDetector = null;
            Logger.info(TAG, "unregister shake successfully.");
        }
        Logger.info(TAG, "need not to unregister shake.");
    }

    /**
     * 查询是否有上传日志的任务
     */
    public void queryFetchTask() {
        // Asks the status endpoint whether an upload is wanted. A successful upload then passes
        // its URL to confirmFetchResult, which closes the round trip. A null response or null data
        // is logged as a parse failure.
        if (config == null) {
            Logger.warn(TAG, "IKLogUploadManager is not initialized, reject to query fetch task.");
            return;
        }
        Logger.debug(TAG, "querying log fetch task ...");
        RequestConfig config = new RequestConfig();
        config.reqUrl = IkTracker.getInstance().formatWithParams(this.config.getStatusQueryUrl(), AtomSdk.getAppEnv().getAtomModel().toAliasedMap());
        config.reqType = NetworkManager.HttpMethod.POST;
        config.buildType = NetworkManager.BuildType.JSON;
        config.reqBody = new HashMap<>();
        config.reqBody.put("app_name", this.config.getAppName());
        JsonHolder<LogFetchResponse> informBody = new JsonHolder<>(LogFetchResponse.class);
        NetworkManager.getInstance().post(config, informBody, new NetworkManager.ResultCallback<LogFetchResponse>() {
            @Override
            public void onSuccess(LogFetchResponse response) {
                if (response != null && response.data != null) {
                    // Only status 1 starts an upload. For example, status 0 or any other value is
                    // only logged together with the value.
                    if (response.data.status == 1) {
                        Logger.info(TAG, "query log fetch task successfully , be ready to upload log file.");
                        // This callback only logs and ignores progress; failures are not retried
                        // until the next query.
                        uploadLogs(new UploadCallback() {
                            @Override
                            public void onStart() {
                                Logger.info(TAG, "Start to fetch log file.");
                            }

                            @Override
                            public void onProgress(long sended, long total) {
                            }

                            @Override
                            public void onSuccess(String url) {
                                Logger.info(TAG, "Fetch log file successfully.");
                                confirmFetchResult(url);
                            }

                            @Override
                            public void onError(int error, String msg) {
                                Logger.warn(TAG, "Fetch log file failed, error code: " + error + ", error msg: " + msg);
                            }
                        });
                    } else {
                        Logger.info(TAG, "query log fetch task successfully, not need to upload log file, status: " + response.data.status + ".");
                    }
                } else {
                    Logger.warn(TAG, "query log fetch task failed, caused by parse response failed!");
                }
            }

            @Override
            public void onError(int code) {
                Logger.warn(TAG, "query log fetch task failed, caused by network request, network error code: " + code + ".");
            }
        });
    }

    /**
     * Adds the Logger's current log path, when there is one, to the shared set. It is therefore
     * included in this upload and in every later one. LogUploadTask collects only directories, so
     * this path contributes files only if it names a directory.
     */
    public void uploadLogs(UploadCallback callback) {
        String logFile = null;
        if (Logger.getLogInfo() != null) {
            logFile = Logger.getLogInfo().path;
        }
        if (logPaths != null && !TextUtils.isEmpty(logFile)) {
            logPaths.add(logFile);
        }
        startUpload(logPaths, callback);
    }

    /**
     * Null or empty paths are rejected with a warning, and duplicates are dropped by the set. A
     * new path takes effect on the next upload.
     */
    public void addLogPath(String logPath) {
        if (TextUtils.isEmpty(logPath)) {
            Logger.warn(TAG, "can not add an empty path.");
            return;
        }
        this.logPaths.add(logPath);
    }

    /**
     * Throws unless initialize ran first. On each shake the detector is stopped while the upload
     * runs and restarted when the upload reports success or error. Every event is forwarded to the
     * caller's callback, which may be null.
     */
    public void registerShake(final UploadCallback callback) {
        if (this.config == null) {
            throw new RuntimeException("You should init 'IKLogUploadManager' First!!!");
        }
        shakeDetector = new ShakeDetector(this.config.getContext());
        shakeDetector.start();
        shakeDetector.setListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                // The field is re-read here because unregisterShake may have cleared it before the
                // shake arrived.
                if (shakeDetector != null) {
                    shakeDetector.stop();
                }
                UploadCallback shakeUploadCallback = new UploadCallback() {
                    @Override
                    public void onStart() {
                        if (callback != null) {
                            callback.onStart();
                        }
                    }

                    @Override
                    public void onProgress(long sended, long total) {
                        if (callback != null) {
                            callback.onProgress(sended, total);
                        }
                    }

                    @Override
                    public void onSuccess(String url) {
                        // If unregisterShake ran during the upload, the field is null and the
                        // detector stays stopped.
                        if (shakeDetector != null) {
                            shakeDetector.start();
                        }
                        if (callback != null) {
                            callback.onSuccess(url);
                        }
                    }

                    @Override
                    public void onError(int error, String msg) {
                        if (shakeDetector != null) {
                            shakeDetector.start();
                        }
                        if (callback != null) {
                            callback.onError(error, msg);
                        }
                    }
                };
                uploadLogs(shakeUploadCallback);
            }
        });
        Logger.info(TAG, "register shake successfully.");
    }

    /**
     * Each call builds its own LogUploadTask on a new thread. Concurrent calls are not merged, and
     * each produces its own zip from the set as it stands.
     */
    public void startUpload(CopyOnWriteArraySet pathSet, UploadCallback callback) {
        if (config == null) {
            Logger.warn(TAG, "You should init loguploader First!!!");
            return;
        }
        new LogUploadTask(config, pathSet, filterPattern, callback).startInBackground();
    }

    /**
     * 检查是否存在 ikatom 版本是否支持
     */
    private void checkIkAtomVersion() {
        AtomModel atomModel = AtomSdk.getAppEnv().getAtomModel();
        try {
            // getIkAppId is called here to probe that the linked atom library has the method. A
            // NoSuchMethodError from an older library is rethrown as Error, which aborts
            // initialize.
            Logger.verbose(TAG, "ikatom的版本已通过检查, appId=" + atomModel.getIkAppId());
        } catch (NoSuchMethodError e) {
            throw new Error("当前ikatom的版本不支持ik_appid, 请升级到支持的版本", e);
        }
    }
}
