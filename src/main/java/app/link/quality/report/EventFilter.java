/*
 * Decides whether a quality event is tracked. A type check by connection type runs first, then a
 * per-address rate limit on failed connect, handshake and login events, backed by one
 * FrequencyLimiter. Each passing limiter check records a timestamp, so calling this has side
 * effects on later decisions.
 */
package app.link.quality.report;

import java.util.List;

import app.link.quality.event.BreakEvent;
import app.link.quality.event.ConnectEvent;
import app.link.quality.event.HandshakeEvent;
import app.link.quality.event.LoginEvent;
import app.link.quality.event.QualityEvent;
import app.link.quality.limit.FrequencyLimiter;

/**
 判断事件是否要被抛出
 */
public class EventFilter
{

    /**
     * One limiter serves all event types, so keys from different stages share its interval.
     */
    private final FrequencyLimiter flowLimiter;

    public EventFilter()
    {
        this.flowLimiter = new FrequencyLimiter();
    }

    /**
     * @param qualityEvent 质量事件对象 {@link QualityEvent}
     * @param conn_type    链接类型 tcp\quic ...
     * @return 是否上报
     */
    boolean passes(QualityEvent qualityEvent, String conn_type)
    {
        // The type check runs first and short-circuits, so rejected types never touch the
        // limiter's timestamps.
        return passesTypeCheck(qualityEvent, conn_type)
                && passesAddressCheck(qualityEvent, conn_type);
    }

    /**
     * tcp 链接 所有事件都上报
     * quic 链接 只上报 连接、握手、登录、断开 事件
     * 其他链接类型 不上报
     *
     */
    private boolean passesTypeCheck(QualityEvent qualityEvent, String conn_type)
    {
        // The constant is the receiver, so a null conn_type falls through to false.
        if ("tcp".equalsIgnoreCase(conn_type))
        {
            return true;
        } else if ("quic".equalsIgnoreCase(conn_type))
        {
            // On quic, only these four connection-stage events pass; parse, RTT, subscribe and
            // other events are dropped.
            return qualityEvent instanceof ConnectEvent
                    || qualityEvent instanceof HandshakeEvent
                    || qualityEvent instanceof LoginEvent
                    || qualityEvent instanceof BreakEvent;
        }

        return false;
    }

    /**
     * 检查链接地址以及对应错误码
     * 频率控制
     *
     * @return false: 同一地址 相同错误码 在 一定时间内 已经上报过
     */
    private boolean passesAddressCheck(QualityEvent qualityEvent, String conn_type)
    {
        if (qualityEvent instanceof ConnectEvent)
        {
            ConnectEvent event = ((ConnectEvent) qualityEvent);

            // A stat of "0" is a success and skips rate limiting; it falls through to return true.
            if (!"0".equals(event.stat))
            {
                // 连接失败
                String currAddress = joinAddress(event.host, event.port);
                // This call records the main address if it is not throttled, so an identical
                // failure within the interval is suppressed later.
                boolean shouldNotReport = isRateLimited(conn_type, currAddress, event.cause);
                boolean isOtherFailed = false;

                // 只有全部地址都被频控时才不上报
                List<ConnectEvent.FailedAddress> addrFailed = event.other_failed_addrs;
                for (ConnectEvent.FailedAddress failed : addrFailed)
                {
                    if (null == failed)
                    {
                        continue;
                    }

                    String addrKey = joinAddress(failed.host, failed.port);
                    // The && short-circuits: once any address is unthrottled, the remaining
                    // addresses are not checked or recorded. For example, if the main address is
                    // throttled and the first other address is not, the event reports and later
                    // entries keep their old timestamps.
                    isOtherFailed = shouldNotReport && isRateLimited(conn_type, addrKey, failed.cause);
                    shouldNotReport = isOtherFailed;
                }

                // The event is suppressed only when the main address and every checked other
                // address are throttled; an empty list leaves the main address's result alone.
                return !shouldNotReport;
            }
        } else if (qualityEvent instanceof HandshakeEvent)
        {
            HandshakeEvent event = (HandshakeEvent) qualityEvent;
            if (!"0".equals(event.stat))
            {
                String address = joinAddress(event.host, event.port);
                // A single address decides the outcome here.
                return !isRateLimited(conn_type, address, event.cause);
            }
        } else if (qualityEvent instanceof LoginEvent)
        {
            LoginEvent event = (LoginEvent) qualityEvent;
            if (!"0".equals(event.stat))
            {
                String address = joinAddress(event.host, event.port);
                return !isRateLimited(conn_type, address, event.cause);
            }
        }

        // Successful stages and all other event types pass this check.
        return true;
    }

    private String joinAddress(String host, String port)
    {
        // A null host or port becomes the text "null" in the key.
        return host + ":" + port;
    }

    /**
     * 针对链路|地址|错误 频控
     *
     * @param conn_type conn 类型
     * @param address   地址 ip:port
     * @param cause     错误码值
     * @return 短时间内重复上报相同的 网络加错误码组合 则返回 true 频控需要
     */
    private boolean isRateLimited(String conn_type, String address, String cause)
    {
        // The parts are joined with no separator; for example, "tcp", "host:443" and "5" give
        // "tcphost:4435".
        String key = conn_type + address + cause;

        return flowLimiter.isThrottled(key);
    }
}
