/*
 * A singleton facade that sets up push delivery and ties it to login state. init stores the
 * application, the connection manager and the config, then initializes each vendor plugin from the
 * config; it must run before the register and unregister methods, which use those fields. At
 * login, the long-link handler is detached, a device id is fetched through the config and, if
 * valid, each plugin is registered for the user. At logout, the handler is reattached and the user
 * is unregistered from each plugin and through RegisterHelper.
 */
package app.push;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.core.util.Consumer;

import comm.facade.ConnectionManager;
import app.log.Logger;
import p.a.e.e.log.PushLog;
import p.a.e.e.register.RegisterHelper;
import p.a.e.e.push.report.PushReporter;
import p.a.e.e.push.util.PushUtils;

import tech.fenmeria.comm.protocol.VendorPushPlugin;
import tech.fenmeria.comm.push.platform.ah.InKePushLoader;

public class PushFacade {

    private static final PushFacade instance = new PushFacade();
    /**
     * CopyOnWriteArrayList lets callbacks be iterated while others are added or removed without
     * ConcurrentModificationException; each change copies the array.
     */
    private final List<PushCallback> callbacks = new CopyOnWriteArrayList<>();
    private InKePushLoader pushClient;

    private List<VendorPushPlugin> plugins;
    private Application application;

    private PushConfig config;

    private ConnectionManager pushListener;

    private PushFacade() {
    }

    public static PushFacade getInstance() {
        return instance;
    }

    public void init(Application application, ConnectionManager pushListener, PushConfig config) {
        PushLog.logInfo("PushFacade", "init :" + config);
        this.application = application;
        this.pushListener = pushListener;
        this.config = config;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                config.setNotificationManager(manager);
            }
        }

        PushReporter.reportPushSwitch(application);
        // The long-link handler exists only when push is enabled and a listener is given; it is
        // attached until login. Otherwise pushClient stays null and login and logout skip the
        // handler swap.
        if (config.isEnabled() && pushListener != null) {
            pushClient = new InKePushLoader(application);
            pushListener.addHandler(pushClient);
        }

        // This is an unmodifiable view of the config's list. The register methods iterate this
        // field, so calling them before init throws NullPointerException.
        plugins = Collections.unmodifiableList(config.getPlugins());
        for (VendorPushPlugin plugin : plugins) {
            plugin.init(application);
        }
    }

    public void registerByDeviceId() {
        PushConfig config = getConfig();
        if (config == null) {
            Logger.error("PushFacade", "registerByDeviceId getPushConfig() is null, please int sdk first");
            return;
        }
        PushLog.logInfo("PushFacade", "registerByDeviceId");
        // The device id arrives through the callback, and plugins are registered only once it
        // passes PushUtils.isEmptyDeviceId.
        config.fetchDeviceId(smId -> realRegisterByDeviceId(smId));
    }

    private void realRegisterWhenLogin(long uid, String smid) {
        if (PushUtils.isEmptyDeviceId(smid)) {
            Logger.error("PushFacade", "realRegisterWhenLogin，smid 非法，注册失败，smid = " + smid);
            return;
        }
        PushLog.logInfo("PushFacade", "realRegisterWhenLogin uid:" + uid + ",  smid: " + smid);
        // The device id only gates registration; each plugin receives the application and the uid,
        // not the id.
        for (VendorPushPlugin plugin : plugins) {
            plugin.registerWithUser(application, uid);
        }
    }

    private void realRegisterByDeviceId(String smid) {
        if (PushUtils.isEmptyDeviceId(smid)) {
            Logger.error("PushFacade", "realRegisterByDeviceId，smid 非法，注册失败，smid = " + smid);
            return;
        }
        PushLog.logInfo("PushFacade", "realRegisterByDeviceId, smid: " + smid);
        for (VendorPushPlugin plugin : plugins) {
            plugin.registerByDeviceId(application);
        }
    }

    /**
     * 添加push回调处理
     */
    public void addCallback(PushCallback callback) {
        callbacks.add(callback);
    }

    /**
     * 移除指定的回调处理
     */
    public void removeCallback(PushCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Returns the live list, so changes made by a caller alter the registered callbacks.
     */
    public List<PushCallback> getCallbacks() {
        return callbacks;
    }

    /**
     * 注册推送服务
     */
    public void registerWhenLogin(long uid) {
        PushLog.logInfo("PushFacade", "registerWhenLogin uid:" + uid);
        if (pushListener != null && pushClient != null) {
            pushListener.removeHandler(pushClient);
        }
        // Unlike registerByDeviceId, this does not check for a null config, so init must come
        // first. The handler is removed before the device id is fetched.
        getConfig().fetchDeviceId(imei -> realRegisterWhenLogin(uid, imei));
    }

    /**
     * 取消注册推送服务
     */
    public void unRegisterWhenLogout(long uid) {
        PushLog.logInfo("PushFacade", "unRegisterWhenLogout" + uid);
        if (pushListener != null && pushClient != null) {
            // Reverses the removal in registerWhenLogin by reattaching the handler built in init.
            pushListener.addHandler(pushClient);
        }
        for (VendorPushPlugin plugin : plugins) {
            plugin.unregisterWithUser(application, uid);
        }
        // Plugin unregistration runs before RegisterHelper.unRegister, and neither step waits for
        // a device id.
        RegisterHelper.unRegister(application, uid);
    }

    public PushConfig getConfig() {
        return config;
    }

    public void setDebug(boolean debug) {
        PushLog.setDebugEnabled(debug);
    }

    public interface PushConfig {
        String getSmid();

        String getRegisterUrl();

        String getDeviceRegisterUrl();

        String getRegion();

        List<VendorPushPlugin> getPlugins();

        void setNotificationManager(NotificationManager manager);

        void fetchDeviceId(Consumer<String> callback);

        Map<String, String> getHeaders();

        boolean isEnabled();
    }

}
