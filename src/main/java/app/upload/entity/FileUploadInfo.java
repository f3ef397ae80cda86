/*
 * Plain holder for an upload file's MD5, size, suffix, task and upload strategy.
 */
package app.upload.entity;

public class FileUploadInfo
{
    public String md5;  //字节内容计算的MD5
    public String task;
    public long length; //文件字节大小，以字节为单位
    public String type; //文件的后缀名
    public String opt;  //上传策略
}
