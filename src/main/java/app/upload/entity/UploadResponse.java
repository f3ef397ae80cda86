/*
 * Upload reply carrying a list of URL entities. isSuccess is true only when dm_error is 0.
 */
package app.upload.entity;

import java.util.ArrayList;

public class UploadResponse {

    public int dm_error;
    public String error_msg;
    public ArrayList<UploadUrlEntity> response = new ArrayList<>();

    public boolean isSuccess(){
        return dm_error == 0;
    }
}
