/*
 * Keeps a set of EventListeners and fans each event out to all of them, one listener after another
 * on the calling thread. Each listener is held at most once, and the four dispatch methods differ
 * only in which callback they call.
 */
package event;

import java.util.concurrent.CopyOnWriteArraySet;

import event.payload.ConnectedEvent;
import event.payload.DataEvent;
import event.payload.ErrorEvent;

/**
 * 事件调度管理器
 */
@SuppressWarnings("unused")
public class EventDispatcher
{
    /* 使用 Set, 同一个监听者只会保存一次 */
    protected final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();

    public void addListener(EventListener callback)
    {
        // Adding a listener that is already in the set leaves the set unchanged.
        this.listeners.add(callback);
    }

    public void removeListener(EventListener callback)
    {
        this.listeners.remove(callback);
    }

    public void clear()
    {
        this.listeners.clear();
    }

    public void dispatch(Object event)
    {
        // The loop runs over a copy-on-write snapshot, so listeners added or removed during a
        // dispatch do not affect the loop in progress.
        for (EventListener listener : this.listeners)
        {
            // The set accepts null, so null entries are skipped here.
            if (listener == null)
                continue;
            listener.onEvent(event);
        }
    }

    public void dispatchConnect(ConnectedEvent event)
    {
        for (EventListener listener : this.listeners)
        {
            if (listener == null)
                continue;
            listener.onConnect(event);
        }
    }

    public void dispatchData(DataEvent event)
    {
        for (EventListener listener : this.listeners)
        {
            if (listener == null)
                continue;
            listener.onData(event);
        }
    }

    public void dispatchError(ErrorEvent event)
    {
        for (EventListener listener : this.listeners)
        {
            if (listener == null)
                continue;
            listener.onError(event);
        }
    }
}
