/*
 * Carries just the archive url, as one public mutable field.
 */
package app.core.log.upload.model;

/**
 * Payload of the app_log_result event: where the uploaded log archive can be fetched.
 */
public class LogResultReport {
    public String url;
}
