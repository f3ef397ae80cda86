/*
 * Process-wide singleton that owns the EnvConfigStore and the application context and notifies
 * listeners of environment changes. addListener and removeListener work at any time; the other
 * public methods call checkInitialized and throw RuntimeException until init succeeds. switchEnv
 * calls onEnvSwitching with the old and new environment, saves synchronously, pushes the token to
 * AtomSdk, then calls onEnvSwitched with the environment read back from the store. Listeners are
 * held in a CopyOnWriteArrayList, so adding or removing one during a notification does not change
 * the loop in progress.
 */
package app.env.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.atom.model.AtomSdk;
import app.sdk.env.listener.EnvListener;
import app.sdk.env.util.AppInstallUtils;
import app.sdk.env.util.EnvLog;
import app.log.Logger;

/**
 * 中台环境管理器
 */
public class EnvironmentManager {
    /**
     * Created eagerly; it keeps the Context that init sets, the application context when one is
     * available.
     */
    @SuppressLint("StaticFieldLeak")
    private static final EnvironmentManager INSTANCE = new EnvironmentManager();
    private Context appContext;
    private EnvConfigStore configStore;
    // 环境切换观察者
    private final CopyOnWriteArrayList<EnvListener> listeners = new CopyOnWriteArrayList<>();

    private EnvironmentManager() {
    }

    private void checkInitialized() {
        if (configStore == null) {
            throw new RuntimeException("IKEnvironmentManager未初始化");
        }

        if (appContext == null) {
            throw new RuntimeException("Context 不能为空");
        }
    }

    public static EnvironmentManager getInstance() {
        return INSTANCE;
    }

    /**
     * 当前环境配置了 token 时，写入 AtomSdk
     */
    private void updateIkToken() {
        // Only a non-empty token is written; otherwise no AtomSdk call is made, so a token set for
        // an earlier environment is not replaced.
        checkInitialized();
        String ikToken = configStore.getCurrentToken();
        if (!TextUtils.isEmpty(ikToken)) {
            AtomSdk.AtomEditor atomEditor = AtomSdk.getInstance().edit();
            atomEditor.putToken(ikToken);
            atomEditor.apply();
            EnvLog.info("已更新 ik_token");
        }
    }

    private void refreshIkToken() {
        updateIkToken();
    }

    /**
     * 初始化操作
     */
    public void init(Context context) {
        if (configStore != null) {
            EnvLog.warn("无需重复初始化");
            return;
        }
        Context _context = context.getApplicationContext();
        context = _context == null ? context : _context;
        // create throws Error on a bad setup, and both fields are assigned only afterwards, so a
        // failed init leaves the manager uninitialised and a later init tries again.
        EnvConfigStore tempConfigStore = EnvConfigStore.create(context);
        // 应用在覆盖安装后首次打开, 强制使用默认环境并清理缓存
        if (AppInstallUtils.isUpgraded(context) && AppInstallUtils.isFirstLaunch(context)) {
            // 获取当前存储的环境
            Environment2 autoIgnoreClearEnv = tempConfigStore.getStoredEnv();
            tempConfigStore.clearEnvState(context);
            EnvLog.info(String.format("应用在覆盖安装后首次打开, 强制使用默认环境并清理缓存, 被清理的历史环境缓存=%s", autoIgnoreClearEnv));
        }

        // Both fields must be set before refreshIkToken, which goes through checkInitialized.
        this.appContext = context;
        this.configStore = tempConfigStore;
        refreshIkToken();
        EnvLog.info(String.format("完成初始化, 当前环境=%s (默认环境=%s)", getCurrentEnv(), getDefaultEnv()));
    }

    /**
     * 获取当前环境参数
     */
    public Map<String, Object> getConfigs() {
        checkInitialized();
        return configStore.getCurrentConfig();
    }

    /**
     * 获取当前环境的ServiceInfo基地址
     */
    public String getServiceUrl() {
        checkInitialized();
        return configStore.getCurrentServiceUrl();
    }

    /**
     * 获取默认环境
     */
    public Environment2 getDefaultEnv() {
        checkInitialized();
        return configStore.getDefaultEnv();
    }

    /**
     * 获取所有配置的可用环境
     */
    public Set<String> getAvailableEnvs() {
        checkInitialized();
        Set<String> allEnvNames = Environment2.getAllNames();
        HashSet<String> availableEnvNames = new HashSet<>();
        for (String envName : allEnvNames) {
            Environment2 env = Environment2.fromValue(envName);
            if (configStore.hasServiceUrl(env)) {
                availableEnvNames.add(envName);
            }
        }
        return availableEnvNames;
    }

    private void notifySwitched(Environment2 currentEnv) {
        for (EnvListener listener : listeners) {
            if (listener != null) {
                listener.onEnvSwitched(currentEnv);
            }
        }
    }

    public void removeListener(EnvListener envListener) {
        boolean remove = listeners.remove(envListener);
        if (remove) {
            Logger.log("IKEnv", "移除了一个环境切换观察者: " + envListener.getClass().getName() + "|" + envListener.hashCode(), new Object[0]);
        }
    }

    /**
     * 获取当前环境
     */
    public Environment2 getCurrentEnv() {
        checkInitialized();
        return configStore.getCurrentEnv();
    }

    /**
     * 切换环境
     */
    public void switchEnv(Environment2 env) {
        checkInitialized();
        // There is no check that env differs from the current one, so the same environment still
        // notifies both phases. An exception from onEnvSwitching propagates before anything is
        // saved.
        Environment2 preEnv = getCurrentEnv();
        notifySwitching(preEnv, env);
        EnvLog.info(String.format("正在切换环境:  当前环境 %s -> 新环境 %s", preEnv, env));
        configStore.setCurrentEnv(env, appContext); // SP中的修改是同步操作
        refreshIkToken();
        Environment2 currentEnv = getCurrentEnv();
        EnvLog.info(String.format("完成环境切换: 当前环境 %s", currentEnv));
        notifySwitched(currentEnv);
    }

    private void notifySwitching(Environment2 prevEnv, Environment2 currentEnv) {
        for (EnvListener listener : listeners) {
            if (listener != null) {
                listener.onEnvSwitching(prevEnv, currentEnv);
            }
        }
    }

    public void addListener(EnvListener envListener) {
        // CopyOnWriteArrayList.add always returns true, so a listener added twice is notified
        // twice and each removeListener call drops one occurrence.
        boolean add = listeners.add(envListener);
        if (add) {
            Logger.log("IKEnv", "新注册了一个环境切换观察者: " + envListener.getClass().getName() + "|" + envListener.hashCode(), new Object[0]);
        }
    }
}
