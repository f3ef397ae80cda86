/*
 * Holds an upload id together with its bucket and key.
 */
package app.upload.model;

public class UploadSession {
    public String uploadId;
    public String bucket;
    public String key;
}
