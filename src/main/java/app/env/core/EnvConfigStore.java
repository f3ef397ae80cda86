/*
 * Builds a table of service base URLs, tokens and named config values for each environment, read
 * from manifest metadata, ConfigReader and shared preferences, and tracks which environment is
 * current. create fills every map keyed by Environment2 label, constructs the store and runs
 * validate, which throws Error on a bad setup. The current environment comes from the cached
 * field, then the name saved in preferences, then the manifest default. After construction, only
 * setCurrentEnv and clearEnvState change it, and both persist through "ahenv_config" with
 * synchronous commits.
 */
package app.env.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.sdk.env.util.ConfigReader;
import app.sdk.env.util.EnvLog;
import app.sdk.env.util.ManifestUtils;
import app.sdk.env.util.UrlUtils;
import app.sdk.env.util.ValueParser;

/**
 * 环境配置仓库
 */
class EnvConfigStore {
    private static final String qaName = Environment2.QA.getLabel();
    private static final String betaName = Environment2.Beta.getLabel();
    private static final String productionName = Environment2.Production.getLabel();


    /**
     * Manifest metadata keys holding each environment's service URL, e.g. "ahenv_qa" for the label
     * "qa".
     */
    private static final String qaEnvKey = "ahenv_" + qaName;
    private static final String productionEnvKey = "ahenv_" + productionName;
    private static final String betaEnvKey = "ahenv_" + betaName;

    /**
     * Filled in create for the three labels and only read afterwards; token values may be null,
     * while validate requires every URL to be non-empty.
     */
    private final HashMap<String, String> serviceUrls;
    private final HashMap<String, String> tokens;
    private final HashMap<String, Map<String, Object>> configs;
    private final String defaultEnvName;
    /**
     * Name read from preferences when the store was built; setCurrentEnv leaves it as loaded, and
     * only clearEnvState resets it to null.
     */
    private volatile String storedEnvName;

    private volatile Environment2 currentEnv;

    private EnvConfigStore(String defaultEnvName, String storedEnvName, HashMap<String, String> serviceUrls,
                           HashMap<String, String> tokens, HashMap<String, Map<String, Object>> configs) {
        this.defaultEnvName = defaultEnvName;
        this.storedEnvName = storedEnvName;
        this.serviceUrls = serviceUrls;
        this.tokens = tokens;
        this.configs = configs;
        // currentEnv is still null here, so this resolves the stored name, else the default;
        // Environment2.fromValue throws Error for an unknown name even before validate runs.
        currentEnv = getCurrentEnv();
    }

    /**
     * 加载配置参数
     */
    @SuppressWarnings("ConstantConditions")
    private static Map<String, Object> loadEnvConfigs(Context context, String envName) {
        HashMap<String, Object> result = new HashMap<>();
        // 先读取 ahenv 前缀的配置，为空时回退到 ikenv 前缀
        String configNames = ConfigReader.readString(context, String.format("ahenv_%s_config", envName));
        configNames = TextUtils.isEmpty(configNames) ? ConfigReader.readString(context, String.format("ikenv_%s_config", envName)) : configNames;

        // 空的配置，则返回一个空的集合
        if (TextUtils.isEmpty(configNames)) {
            return result;
        }

        // Example: "timeout, retry" gives the trimmed names "timeout" and "retry"; an empty entry
        // such as the middle of "a,,b" is skipped.
        String[] configNameArray = configNames.split(",");
        if (configNameArray.length > 0) {
            for (String _configName : configNameArray) {
                if (_configName != null) {
                    // 去掉两端空格
                    String configName = _configName.trim();
                    if (!TextUtils.isEmpty(configName)) {

                        Object configValue = ConfigReader.read(context, String.format("ahenv_%s_%s", envName, configName));
                        // Unlike the name list, which falls back when empty, a value falls back
                        // only when null, so an empty string under the ahenv key is not replaced.
                        configValue = configValue == null ? ConfigReader.read(context, String.format("ikenv_%s_%s", envName, configName)) : configValue;

                        // 字符串值可解析时，替换为解析结果
                        if (configValue instanceof String) {
                            String json = ((String) configValue);
                            if (ValueParser.canParse(json)) {
                                configValue = ValueParser.parse(json);
                            }
                        }

                        // Names with no value under either key, or whose parsed form is null, are
                        // logged and left out, so the map holds only resolved keys.
                        if (configValue == null) {
                            EnvLog.info("IKEnvironmentConfig", String.format("Can't find config of %s env, whose name is %s", envName, configName));
                        } else {
                            result.put(configName, configValue);
                        }
                    }
                }
            }
        }
        return result;
    }

    private static String loadStoredEnvName(Context context) {
        SharedPreferences atomEnvSp = context.getSharedPreferences("ahenv_config", Context.MODE_PRIVATE);
        // The "ikenv_config" file is read only when "ahenv_config" has no "current_env"; the
        // result is null if neither has one.
        String currentEnvName = atomEnvSp == null ? null : atomEnvSp.getString("current_env", null);
        if (currentEnvName == null) {
            SharedPreferences storedSp = context.getSharedPreferences("ikenv_config", Context.MODE_PRIVATE);
            currentEnvName = storedSp == null ? null : storedSp.getString("current_env", null);
        }
        return currentEnvName;
    }

    /**
     * 创建仓库
     */
    static EnvConfigStore create(Context context) {
        Bundle manifestMetaData = ManifestUtils.getMetaData(context);
        String storedEnvName = loadStoredEnvName(context);
        // The cast throws ClassCastException for a non-String value; a missing key gives null,
        // which is rejected as an unknown default.
        String defaultEnvName = (String) manifestMetaData.get("ahenv_default");

        String qaServiceUrl = UrlUtils.format((String) manifestMetaData.get(qaEnvKey));
        String qaToken = loadToken(context, qaName);
        String productionServiceUrl = UrlUtils.format((String) manifestMetaData.get(productionEnvKey));
        String productionToken = loadToken(context, productionName);
        String betaServiceUrl = UrlUtils.format((String) manifestMetaData.get(betaEnvKey));
        String betaToken = loadToken(context, betaName);

        // Keyed by label, so validate's containsKey test passes for these three and its emptiness
        // test decides whether a URL was configured.
        HashMap<String, String> serviceUrls = new HashMap<>();
        serviceUrls.put(qaName, qaServiceUrl);
        serviceUrls.put(productionName, productionServiceUrl);
        serviceUrls.put(betaName, betaServiceUrl);

        HashMap<String, String> tokens = new HashMap<>();
        tokens.put(qaName, qaToken);
        tokens.put(productionName, productionToken);
        tokens.put(betaName, betaToken);

        HashMap<String, Map<String, Object>> configs = new HashMap<>();
        configs.put(qaName, loadEnvConfigs(context, qaName));
        configs.put(productionName, loadEnvConfigs(context, productionName));
        configs.put(betaName, loadEnvConfigs(context, betaName));

        EnvConfigStore store = new EnvConfigStore(defaultEnvName, storedEnvName, serviceUrls, tokens, configs);
        store.validate();
        return store;
    }

    /**
     * 校验数据合法性
     */
    private void validate() {
        // Throws java.lang.Error, so catch (Exception) around create does not stop it. Tokens and
        // configs are not checked here.
        Set<String> names = Environment2.getAllNames();
        for (String envName : names) {
            if (TextUtils.isEmpty(envName)) {
                throw new Error("发现存在名称为空或null的环境");
            }

            if (!serviceUrls.containsKey(envName)) {
                throw new Error(String.format("未配置 %s 环境的ServiceInfo基地址!!", envName));
            }
            if (TextUtils.isEmpty(serviceUrls.get(envName))) {
                throw new Error(String.format("%s环境的ServiceInfo基地址不能配置为空!!", envName));
            }
        }

        if (!names.contains(defaultEnvName)) {
            throw new Error(String.format("无法识别默认环境配置 %s , 当前中台环境库仅支持如下环境配置 --> %s", defaultEnvName, names));
        }

        if (storedEnvName != null && !names.contains(storedEnvName)) {
            throw new Error(String.format("无法识别历史环境配置 %s , 当前中台环境库仅支持如下环境配置 --> %s", storedEnvName, names));
        }
    }

    /**
     * 获取当前环境的ServiceInfo基地址
     */
    String getCurrentServiceUrl() {
        String serviceUrl = getServiceUrl(getCurrentEnv());
        if (serviceUrl == null) {
            throw new Error("未能找到当前环境对应的ServiceInfo基地址");
        }
        return serviceUrl;
    }

    /**
     * 获取默认环境
     */
    Environment2 getDefaultEnv() {
        return Environment2.fromValue(defaultEnvName);
    }

    /**
     * 从存储中获取的历史环境
     */
    Environment2 getStoredEnv() {
        // The volatile field is read once so the null test and the lookup see the same value even
        // if clearEnvState runs meanwhile.
        String storedEnvName = this.storedEnvName;
        return storedEnvName != null ? Environment2.fromValue(storedEnvName) : null;
    }

    /**
     * 获取token值
     */
    private static String loadToken(Context context, String envName) {
        // Order: ConfigReader under "ahenv_<env>_token", then manifest metadata under the same
        // key, then ConfigReader under "ikenv_<env>_token". Only null moves on, so an empty string
        // ends the search; the result may be null.
        String _envName = String.format("ahenv_%s_token", envName);
        String token = ConfigReader.readString(context, _envName);
        if (token == null) {
            Bundle manifestMetaData = ManifestUtils.getMetaData(context);
            token = (String) manifestMetaData.get(_envName);
        }
        return token == null ? ConfigReader.readString(context, String.format("ikenv_%s_token", envName)) : token;
    }

    /**
     * 获取当前环境的config
     */
    Map<String, Object> getCurrentConfig() {
        String envName = getCurrentEnv().getLabel();
        // Returns the stored map itself, so changes a caller makes to it stay in this store.
        return configs.get(envName);
    }

    /**
     * 获取对应环境的ServiceInfo基地址
     */
    String getServiceUrl(Environment2 env) {
        String envName = env.getLabel();
        return serviceUrls.get(envName);
    }

    /**
     * 获取当前环境
     */
    Environment2 getCurrentEnv() {
        // The constructor fills currentEnv through this method and the two writers overwrite it,
        // so later calls normally return the cached value.
        Environment2 currentEnv = this.currentEnv;
        if (currentEnv != null) {
            return currentEnv;
        }

        Environment2 storedEnv = getStoredEnv();
        if (storedEnv != null) {
            return storedEnv;
        }

        return getDefaultEnv();
    }

    /**
     * 指定的环境是否存在ServiceInfo基地址
     */
    boolean hasServiceUrl(Environment2 env) {
        return !TextUtils.isEmpty(getServiceUrl(env));
    }

    /**
     * 设置当前环境并存储到SP
     */
    @SuppressLint("ApplySharedPref")
    void setCurrentEnv(Environment2 env, Context context) {
        // The label is committed synchronously before the in-memory field changes, so preferences
        // already hold the new name when this returns.
        SharedPreferences atomEnvSp = context.getSharedPreferences("ahenv_config", Context.MODE_PRIVATE);
        if (atomEnvSp != null) {
            // 使用commit，同步持久化
            atomEnvSp.edit().putString("current_env", env.getLabel()).commit();
        }
        currentEnv = env;
    }

    /**
     * 清理当前环境的状态
     */
    @SuppressLint("ApplySharedPref")
    void clearEnvState(Context context) {
        // Only the key is removed here, while "ikenv_config" is wiped entirely so
        // loadStoredEnvName cannot fall back to it on the next create.
        SharedPreferences atomEnvSp = context.getSharedPreferences("ahenv_config", Context.MODE_PRIVATE);
        if (atomEnvSp != null) {
            // 只修改这个，而不移除这个文件
            atomEnvSp.edit().remove("current_env").commit();
        }

        // 要彻底清理老的数据
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // deleteSharedPreferences exists only from Build.VERSION_CODES.N; below that the
            // file's contents are cleared instead.
            context.deleteSharedPreferences("ikenv_config");
        } else {
            // 7.0以前，不能删除，而是要清理
            SharedPreferences atomOldEnvSp = context.getSharedPreferences("ikenv_config", Context.MODE_PRIVATE);
            if (atomOldEnvSp != null) {
                atomOldEnvSp.edit().clear().commit();
            }
        }
        storedEnvName = null;
        currentEnv = getDefaultEnv();
    }

    /**
     * 获取当前的token
     */
    String getCurrentToken() {
        String envName = getCurrentEnv().getLabel();
        // Null when no token source had a value for this environment.
        return tokens.get(envName);
    }
}
