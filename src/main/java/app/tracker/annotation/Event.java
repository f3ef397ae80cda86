/*
 * Declares, readable at runtime, how an annotated class's objects are sent. The event id and type
 * are required, while priority, real-time sending and the md path default to Normal, false and
 * true.
 */
package app.tracker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import app.tracker.constant.EventType;
import app.tracker.event.Priority;

/**
 * Marks a class whose objects IkTracker.trackObject sends as events; the object's fields are the
 * event's fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Event {
    String md_eid();

    EventType md_etype();

    Priority md_priority() default Priority.Normal;

    boolean isRealTime() default false;

    boolean needMdPath() default true;
}
