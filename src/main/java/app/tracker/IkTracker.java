/*
 * Acts as the single entry point that turns tracking calls into queued or immediately sent events.
 * init stores the application context and config and sets up the HTTP client, device-parameter
 * collector and session-id generator. It then builds one single-thread scheduled executor, which
 * storage, both senders and the periodic flusher share. Every tracking overload narrows down to
 * trackEventFull, which joins the path, builds a TrackEvent through EventBuilder and hands it to
 * dispatch to pick the realtime or normal sender. Every public tracking entry returns early while
 * stopped, and trackObject and the path-prefix overloads also log and return until init has run.
 */
package app.tracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import okhttp3.OkHttpClient;

import app.network.NetworkManager;
import app.tracker.annotation.Event;
import app.tracker.builder.EventBuilder;
import app.tracker.event.Priority;
import app.tracker.event.TrackEncoder;
import app.tracker.event.TrackEvent;
import app.tracker.pipeline.PeriodicFlusher;
import app.tracker.pipeline.SenderChain;
import app.tracker.sender.EventSender;
import app.tracker.sender.NormalSender;
import app.tracker.sender.RealtimeSender;
import app.tracker.sender.base.Sender;
import p.a.b0.storage.StorageManager2;
import p.a.b0.storage.StorageTrimmer;
import app.util.ActivityHelper;
import app.util.HashUtil;
import app.util.MMKVInitializer;
import app.util.SessionManager;
import app.util.TrackerLog;
import app.util.UrlUtils;

/**
 * Holds the tracker's global state; the sender and storage fields are null until init finishes.
 */
public class IkTracker {
    @SuppressLint("StaticFieldLeak") // 单例，只持有Application Context
    private final static IkTracker INSTANCE = new IkTracker();

    /**
     * Recorded even before init, so a value set early is applied to the senders when init creates
     * them.
     */
    private boolean enabled = true;

    // 为true时所有入口直接返回
    private boolean stopped = false;

    /**
     * Together with config this decides isInitialized; both are assigned only in init.
     */
    private Context appContext;

    private AppInfo config;

    private StorageManager2 storage;
    private StorageTrimmer pathHelper;
    private SenderChain sendPipeline;
    private EventSender normalSender;
    private RealtimeSender realtimeSender;

    private IkTracker() {
    }

    /**
     * Throws a RuntimeException whose message reports which of the two arguments was null.
     */
    private void checkArgs(Context context, AppInfo config) {
        if (context == null || config == null) {
            throw new RuntimeException(
                    String.format("context is null: %s , config is null: %s", context == null, config == null)
            );
        }
    }

    public static IkTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that two concurrent calls cannot both pass the isInitialized check; a second
     * call only logs and returns. While stopped, it returns before checking the arguments, so null
     * arguments do not throw then.
     */
    public synchronized void init(Context context, AppInfo config) {
        if (stopped) return;
        checkArgs(context, config);

        if (isInitialized()) {
            TrackerLog.logError("");
            return;
        }

        // Prefers the application context so that the singleton does not keep an Activity alive,
        // and falls back to the given context when getApplicationContext returns null.
        final Context $context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appContext = $context;
        // The config must be assigned before TrackerAtomManager.init below, because that method
        // reads getConfig to seed its uid; from this point isInitialized already reports true,
        // although the senders are assigned later in this method.
        this.config = config;

        MMKVInitializer.init($context);
        ActivityHelper.getInstance().initApplication($context);

        // When the config supplies no client, NetworkManager keeps whatever client it already had.
        final OkHttpClient httpClient = config.getHttpClient();
        if (httpClient != null) {
            // 设置网络请求客户端
            NetworkManager.getInstance().setOkHttpClient(httpClient);
        }

        // Atom
        TrackerAtomManager.getInstance().init($context);

        // setup trackerSessionIdGenerator
        SessionManager.setup($context, new SessionManager.SessionIdGenerator() {
            @Override
            public String generate() {
                // Session ids are the 16 characters at positions 8 to 23 of the hash of the
                // encoded mdEid, followed by the same slice of the hash of an encoded random UUID:
                // 32 characters, the first half fixed for a given mdEid and the second half new on
                // each call. mdEid must be non-null and each hash at least 24 characters long, or
                // this throws.
                final String mdEid = config.getMdEid();
                final String eidHash = HashUtil.hash(TrackEncoder.encode(mdEid.getBytes()).getBytes());
                final String uuidHash = HashUtil.hash(TrackEncoder.encode(UUID.randomUUID().toString().getBytes()).getBytes());
                return eidHash.substring(8, 24) // mdEid取中间16位
                        + uuidHash.substring(8, 24); // uuid取中间16位
            }
        });

        // 单线程的线程池
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
                1, new ThreadFactory() {
                    // All tracker work runs on this one named thread, and anything that escapes a
                    // task is logged as a warning with its stack trace.
                    @Override
                    public Thread newThread(final Runnable r) {
                        final Thread thread = new Thread(r);
                        thread.setName("iktracker-thread");
                        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                            @Override
                            public void uncaughtException(Thread t, Throwable e) {
                                final String errorData = String.format("Thread: %s, Throwable: %s, StackTrack: %s",
                                        t, e, Arrays.toString(e.getStackTrace()));
                                TrackerLog.logWarn(errorData);
                            }
                        });
                        return thread;
                    }
                });

        // 初始化
        pathHelper = new StorageTrimmer();
        // Storage shares the sender executor, so storage work and sending run one after another on
        // the same thread.
        storage = new StorageManager2($context, executor);

        // The normal sender must exist first because the realtime sender is built on top of it;
        // both start with the current enabled flag.
        normalSender = new NormalSender(executor);
        normalSender.setEnabled(enabled);
        realtimeSender = new RealtimeSender(normalSender, executor);
        realtimeSender.setEnabled(enabled);
        // The chain is started only after both senders are configured.
        sendPipeline = new SenderChain(new Sender[]{normalSender, realtimeSender});
        sendPipeline.start();

        // The flusher is not kept in a field; it stays alive only through the tasks it schedules
        // on the executor.
        new PeriodicFlusher(executor).start();

        TrackerLog.logInfo("");
    }

    public AppInfo getConfig() {
        return config;
    }

    public StorageManager2 getStorage() {
        return storage;
    }

    public StorageTrimmer getPathHelper() {
        return pathHelper;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Relies only on appContext and config, which init assigns before it creates storage and the
     * senders.
     */
    public synchronized boolean isInitialized() {
        return appContext != null && config != null;
    }

    public SenderChain getPipeline() {
        return sendPipeline;
    }

    /**
     * Before init, only the flag is stored; after init, the senders are updated first and then the
     * field, all under the instance lock.
     */
    public synchronized void setEnabled(boolean isEnabled) {
        if (stopped) return;
        TrackerLog.logInfo(String.format("iktrack %s to send track!", isEnabled ? "enable" : "disable"));
        if (isInitialized()) {
            if (normalSender != null) normalSender.setEnabled(isEnabled);
            if (realtimeSender != null) realtimeSender.setEnabled(isEnabled);
        }
        this.enabled = isEnabled;
    }

    /**
     * 对象上报
     *
     * @param obj 被@Track标注的对象
     */
    public void trackObject(final Object obj) {
        // The object's class must carry @Event, or this throws IllegalArgumentException; a null
        // obj fails at getClass. The annotation's md_eid becomes the path tail and its md_etype
        // value becomes the event parameter, with the configured mdPath as prefix.
        if (stopped) return;

        if (!isInitialized()) {
            TrackerLog.logWarn("iktrack has not been initialized!");
            return;
        }

        final Class<?> clazz = obj.getClass();
        if (!clazz.isAnnotationPresent(Event.class)) {
            throw new IllegalArgumentException("对象没有标注@Track, 不能作为埋点发送");
        }

        Event trackObj = clazz.getAnnotation(Event.class);
        if (trackObj == null) return;

        final String mdPath = config.getMdPath();

        trackEventFull(obj, mdPath, trackObj.md_eid(), trackObj.md_etype().getValue(),
                trackObj.isRealTime(), trackObj.md_priority(), trackObj.needMdPath());
    }

    /**
     * 以配置的路径前缀上报，实时发送
     */
    public void trackEvent(Object eid, String type, String eparam) {
        // Same as trackEventFlag with isReal set to true.
        trackEventFlag(eid, type, eparam, true);
    }

    /**
     * 以配置的路径前缀上报，普通优先级
     *
     * @param isReal 是否实时
     */
    public void trackEventFlag(Object eid, String type, String eparam, boolean isReal) {
        // The configured mdPath is the prefix and type is the tail, sent at Normal priority with
        // needMdPath set to true.
        if (stopped) return;
        if (!isInitialized()) {
            TrackerLog.logWarn("iktrack has not been initialized!");
            return;
        }

        final String mdPath = config.getMdPath();
        trackEventFull(eid, mdPath, type, eparam, isReal, Priority.Normal, true);
    }

    /**
     * 以配置的路径前缀上报，可指定优先级
     *
     * @param isReal     是否实时
     * @param priority   优先级
     * @param needMdPath 是否需要携带事件参数
     */
    public void trackEventPriority(Object eid, String type, String eparam, boolean isReal, Priority priority, boolean needMdPath) {
        // Like trackEventFlag, but the caller chooses priority and needMdPath.
        if (stopped) return;
        if (!isInitialized()) {
            TrackerLog.logWarn("iktrack has not been initialized!");
            return;
        }
        final String mdPath = config.getMdPath();
        trackEventFull(eid, mdPath, type, eparam, isReal, priority, needMdPath);
    }
    /**
     * 允许携带前缀的上报，普通优先级
     *
     * @param mdPathHead 前缀部分
     * @param mdPathTail 后缀部分
     * @param isReal     是否实时
     */
    public void trackEventWithType(Object eid, String mdPathHead, String mdPathTail, String eParam, boolean isReal) {
        // Does no checks of its own; trackEventFull performs the stopped and initialization
        // checks.
        trackEventFull(eid, mdPathHead, mdPathTail, eParam, isReal, Priority.Normal, true);
    }
    /**
     * 上报事件，最灵活的方式
     *
     * @param mdPathHead 前缀部分
     * @param mdPathTail 后缀部分
     * @param isReal     是否实时
     * @param priority   优先级
     * @param needMdPath 是否需要携带事件参数
     */
    public void trackEventFull(Object eid, String mdPathHead, String mdPathTail, String eParam, boolean isReal, Priority priority, boolean needMdPath) {
        if (stopped) return;
        if (!isInitialized()) {
            TrackerLog.logWarn("iktrack has not been initialized!");
            return;
        }

        // 前缀为空时只使用后缀
        final String mdPath = !TextUtils.isEmpty(mdPathHead) ? mdPathHead + "" + mdPathTail : mdPathTail;
        final TrackEvent event = EventBuilder.build(eid, mdPath , eParam, needMdPath);
        // When EventBuilder yields no event, the call is dropped without logging.
        if (event == null) {
            return;
        }
        dispatch(new TrackEvent[]{event}, isReal, priority);
    }

    /**
     * Wraps the single event in an array and routes it by isReal; no completion callback is passed
     * to either sender.
     */
    private void dispatch(TrackEvent[] events, boolean isReal, Priority priority) {
        if (stopped) return;
        if (!isInitialized()) {
            TrackerLog.logWarn("iktrack has not been initialized!");
            return;
        }

        if (isReal) {
            realtimeSender.send(events, priority, null);
        } else {
            normalSender.send(events, priority, null);
        }
    }

    public Context getContext() {
        return appContext;
    }

    /**
     * 格式化URL
     *
     * @param url             原URL
     * @param queryStringMaps 可以作为查询参数的kv
     */
    @Deprecated
    @SafeVarargs
    public final String formatWithParams(String url, Map<String, String>... queryStringMaps) {
        // Only delegates to UrlUtils.appendQueryParams.
        return UrlUtils.appendQueryParams(url, queryStringMaps);
    }
}
