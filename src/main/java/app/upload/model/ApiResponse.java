/*
 * Generic Gson envelope for replies. errorCode starts at -1, so a reply without dm_error counts as
 * a failure, and isSuccess holds only for 0.
 */
package app.upload.model;

import com.google.gson.annotations.SerializedName;

public class ApiResponse<T> {

    @SerializedName(value = "dm_error")

    public int errorCode = -1;


    @SerializedName(value = "error_msg")

    public String message;


    public T response;

    public boolean isSuccess() {
        return errorCode == 0;
    }

}
