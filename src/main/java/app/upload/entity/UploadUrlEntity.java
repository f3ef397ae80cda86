/*
 * Describes how one file is uploaded: method, target URL, access URL after upload, form fields and
 * headers, plus the file's local path and MD5. The string fields start empty, and the others start
 * null.
 */
package app.upload.entity;

public class UploadUrlEntity {

    private static final long serialVersionUID = 1L;

    public String method = "";//上传方式

    public String url = "";

    public String effect_url = "";//访问地址, 上传完成后的地址

    public UploadParams formModel;//表单参数

    public HeaderMultiMap headers;//头参数

    public String fileLocalPath;

    public String md5;

    @Override
    public String toString() {
        return "UploadUrlEntity{" +
                "fileLocalPath='" + fileLocalPath + '\'' +
                ", method='" + method + '\'' +
                ", url='" + url + '\'' +
                ", effect_url='" + effect_url + '\'' +
                ", md5='" + md5 + '\'' +
                '}';
    }
}
