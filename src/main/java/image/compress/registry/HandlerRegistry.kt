package image.compress.registry

import android.util.SparseArray
import image.compress.handler.CompressHandler

/**
 * Handler 注册表
 * 管理不同 targetType 对应的 Handler
 */
object HandlerRegistry {
    private val handlers = SparseArray<CompressHandler>()

    /**
     * 注册 Handler
     *
     * @param handler 要注册的 Handler
     */
    fun register(handler: CompressHandler) {
        // Registering a second handler with the same type replaces the first. Append is fastest
        // when types are registered in ascending order.
        handlers.append(handler.getType(), handler)
    }

    /**
     * 查找 Handler
     *
     * @param type 压缩类型
     * @return 对应的 Handler，找不到返回 null
     */
    fun findHandler(type: Int): CompressHandler? {
        return handlers.get(type)
    }
}
