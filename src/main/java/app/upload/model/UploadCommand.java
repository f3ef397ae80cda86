/*
 * Command with a name and an option block whose fields serialize as upload_id, object_key and
 * part_number. The option constructor stores its key argument in objectKey and keeps the part
 * number as a string.
 */
package app.upload.model;

import com.google.gson.annotations.SerializedName;

public class UploadCommand {
    public String cmd;
    public UploadOption option;

    public UploadCommand(String cmd, UploadOption option) {
        this.cmd = cmd;
        this.option = option;
    }

    public static class UploadOption {
        @SerializedName(value = "upload_id")
        public String uploadId;

        @SerializedName(value = "object_key")
        public String objectKey;

        @SerializedName(value = "part_number")
        public String partNumber;

        public UploadOption(String uploadId, String key, String partNumber) {
            this.uploadId = uploadId;
            this.objectKey = key;
            this.partNumber = partNumber;
        }
    }
}
