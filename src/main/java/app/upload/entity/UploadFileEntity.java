/*
 * Mutable state for one file to upload: cache path, MD5, suffix, base64 content, size, upload
 * state, strategy and its upload URL entity. toString prints most of these fields but leaves out
 * task, uploadState and uploadUrlEntity.
 */
package app.upload.entity;

public class UploadFileEntity {

    //缓存路径
    public String filePath;
    public String realMd5;
    public String task;
    public String type;  //文件的后缀名
    public String base64;
    public long length;
    public UploadUrlEntity uploadUrlEntity;
    public int uploadState = 0;//上传状态
    public String opt = "";//上传策略

    @Override
    public String toString() {
        return   "ReqUploadFileEntity{" +
                "cacheFilePath='" + filePath + '\'' +
                ", type='" + type + '\'' +
                ", base64='" + base64 + '\'' +
                ", md5='" + realMd5 + '\'' +
                ", length=" + length +
                ", opt=" + opt +
                '}';
    }
}
