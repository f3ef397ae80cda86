package app.logupload;

import android.content.Context;

/**
 * 日志上传配置
 */
public interface LogUploadConfig {

    /**
     * 日志上传路由地址
     */
    String getUploadUrl();

    /**
     * 日志上传 app_name
     */
    @Deprecated
    String getAppName();

    /**
     * 获取 Context 对象
     */
    Context getContext();

    /**
     * 日志结果上传地址
     */
    String getResultUpdateUrl();

    /**
     * 日志状态查询地址
     */
    String getStatusQueryUrl();
}
