package image.compress.handler

import android.content.Context
import java.io.IOException
import java.io.OutputStream

/**
 * 压缩处理器接口
 * 每个处理器通过 getType() 对应一种压缩类型
 */
interface CompressHandler {

    /**
     * 从本地文件路径压缩
     *
     * @param context    Android Context
     * @param path       本地文件路径
     * @param byteArrayOutputStream 输出流
     * @param minWidth   目标最小宽度
     * @param minHeight  目标最小高度
     * @param quality    压缩质量
     * @param autoRotate 旋转参数
     * @param keepExif   是否保留 EXIF
     * @param inSampleSize 采样大小
     * @param format     目标格式
     */
    @Throws(IOException::class)
    fun compressFile(
        context: Context,
        path: String,
        byteArrayOutputStream: OutputStream,
        minWidth: Int,
        minHeight: Int,
        quality: Int,
        autoRotate: Int,
        keepExif: Boolean,
        inSampleSize: Int,
        format: Int
    )

    /**
     * 从字节数组压缩
     *
     * @param context    Android Context
     * @param bytes      图片字节数组
     * @param outputStream 输出流
     * @param minWidth   目标最小宽度
     * @param minHeight  目标最小高度
     * @param quality    压缩质量
     * @param autoRotate 旋转参数
     * @param keepExif   是否保留 EXIF
     * @param inSampleSize 采样大小
     */
    @Throws(IOException::class)
    fun compressBytes(
        context: Context,
        bytes: ByteArray,
        outputStream: OutputStream,
        minWidth: Int,
        minHeight: Int,
        quality: Int,
        autoRotate: Int,
        keepExif: Boolean,
        inSampleSize: Int
    )

    /**
     * 获取处理器支持的压缩类型
     *
     * @return 压缩类型
     */
    fun getType(): Int
}
