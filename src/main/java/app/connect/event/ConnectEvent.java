/*
 * Empty class with no fields or methods, so it carries no data.
 */
package app.connect.event;

public class ConnectEvent {
}
