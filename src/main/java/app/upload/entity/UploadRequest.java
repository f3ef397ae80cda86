/*
 * Pairs a user id with the list of file entities to upload.
 */
package app.upload.entity;

import java.util.List;

public class UploadRequest {
    public String uid;
    public List<UploadFileEntity> entityList;
}
