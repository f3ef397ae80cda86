/*
 * Offers static helpers for handing each event type to one listener; every method has an empty
 * body, so a call has no effect on the listener.
 */
package event;

import event.payload.ConnectedEvent;
import event.payload.DataEvent;
import event.payload.ErrorEvent;

public final class EventHelper
{

    public static void dispatchObject(EventListener callback, Object object)
    {
    }

    public static void dispatchError(EventListener callback, ErrorEvent error)
    {
    }

    public static void dispatchData(EventListener callback, DataEvent object)
    {
    }

    public static void dispatchConnect(EventListener callback, ConnectedEvent object)
    {
    }
}
