/*
 * Opens the chat database through the generated DevOpenHelper. On upgrade it runs the parent's
 * upgrade first, then, only when the version went up, rebuilds the contact, message and block
 * tables through DbMigrationHelper.
 */
package im.chat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ralmevia.chatdata.db.ChatBlockDao;
import com.ralmevia.chatdata.db.ChatContactDao;
import com.ralmevia.chatdata.db.ChatDaoMaster;
import com.ralmevia.chatdata.db.ChatMessageDao;

import im.chat.data.DbMigrationHelper;

import org.greenrobot.greendao.database.StandardDatabase;

public class ChatDbOpenHelper extends ChatDaoMaster.DevOpenHelper {
    public ChatDbOpenHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        Log.i("version",oldVersion + "---先前和更新之后的版本---" + newVersion);
        if (oldVersion< newVersion){
            Log.i("version",oldVersion + "---先前和更新之后的版本---" + newVersion);
            // StandardDatabase wraps the raw SQLiteDatabase in the greenDAO Database interface
            // that the migration helper takes.
            DbMigrationHelper.recreateTables(new StandardDatabase(db), ChatContactDao.class, ChatMessageDao.class, ChatBlockDao.class);
        }
    }
}
