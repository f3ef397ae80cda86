/*
 * Declares the callbacks through which EventDispatcher delivers generic, error, data and connect
 * events.
 */
package event;

import event.payload.ConnectedEvent;
import event.payload.DataEvent;
import event.payload.ErrorEvent;

public interface EventListener
{
    void onEvent(Object object);

    void onError(ErrorEvent payload);

    void onData(DataEvent payload);

    void onConnect(ConnectedEvent payload);
}
