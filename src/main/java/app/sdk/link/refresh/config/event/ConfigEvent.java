/*
 * Mutable carrier of a failed fetch's error code, message, status code and dmError value; toString
 * prints all four.
 */
package app.sdk.link.refresh.config.event;

/** A time-config fetch that failed or gave no address. */
public class ConfigEvent {
    public int errorCode;
    public String errorMsg;
    public int statusCode;
    public int dmError;

    @Override
    public String toString() {
        return "ConfigEvent{errorCode=" + errorCode + ", errorMsg='" + errorMsg + "', statusCode="
                + statusCode + ", dmError=" + dmError + '}';
    }
}
