/*
 * Gson model of a server reply: an error code and a message. Only code 0 counts as success, and a
 * reply lacking dm_error keeps the int default of 0.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {

    @SerializedName("dm_error")
    public int dm_error;

    @SerializedName("error_msg")
    public String error_msg;


    public boolean isSuccess() {
        return dm_error == 0;
    }

}
