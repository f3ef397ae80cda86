/*
 * An IOException that RetryInterceptor inspects: retryable decides whether the request is sent
 * again, and resetLink decides whether the link state advances first.
 */
package app.net.retry;

import java.io.IOException;

/**
 * 功能: 请求需要重试时抛出的异常
 */
@SuppressWarnings("WeakerAccess")
public class RetryException extends IOException {

    /**
     * 是否能重试
     */
    public final boolean retryable;

    /**
     * 重试前是否需要重置Link相关状态
     */
    public final boolean resetLink;

    public RetryException(boolean retryable, boolean resetLink, String message) {
        super(message);
        this.retryable = retryable;
        this.resetLink = resetLink;
    }
}
