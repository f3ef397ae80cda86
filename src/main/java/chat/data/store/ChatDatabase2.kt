/*
 * Opens one greenDAO database and keeps a single DaoSession for the rest of the code. init must
 * run before getSession, because getSession force-unwraps the field and throws while it is null.
 * reset clears both fields, so a later init opens the database again.
 */
package chat.data.store

import android.content.Context
import android.text.TextUtils
import app.chat.api.ChatConfig
import im.chat.db.ChatDbOpenHelper
import com.ralmevia.chatdata.db.ChatDaoMaster
import com.ralmevia.chatdata.db.DaoSession
import java.io.File
import org.greenrobot.greendao.database.Database

/**
 * 聊天数据库
 *
 * 职责：
 * - 管理 greenDAO 数据库会话
 */
object ChatDatabase2 {

    private var dbHelper: ChatDaoMaster? = null
    private var daoSession: DaoSession? = null

    @JvmStatic
    fun getSession(): DaoSession = daoSession!!

    /**
     * 初始化数据库
     *
     * @param appContext Application Context
     * @param db_path 数据库路径（为空或不存在时只用 db_name）
     * @param db_name 数据库名称
     * @param config 聊天配置
     */
    @Synchronized
    fun init(appContext: Context, db_path: String, db_name: String, config: ChatConfig) {
        // Repeated calls return at once, so a config passed on a second call is ignored.
        if (dbHelper != null && daoSession != null) {
            return; // 已初始化则直接返回
        }

        // The config is stored in ChatManager before the database is opened, even if opening then
        // fails.
        ChatManager.config = config

        // Example: an existing directory "dir" with db_name "chat.db" gives "dir/chat.db"; an
        // empty or missing db_path leaves just "chat.db".
        val finalPath = if (!TextUtils.isEmpty(db_path) && File(db_path).exists()) {
            File(db_path, db_name).absolutePath
        } else {
            db_name
        }
        val chatDbOpenHelper = ChatDbOpenHelper(appContext, finalPath)
        val db: Database = chatDbOpenHelper.writableDb
        dbHelper = ChatDaoMaster(db)
        daoSession = dbHelper?.newSession()
    }


    /**
     * 重置数据库
     */
    @JvmStatic
    fun reset() {
        dbHelper = null
        daoSession = null
    }
}
