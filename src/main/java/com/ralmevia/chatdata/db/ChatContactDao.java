/*
 * Maps ChatContact objects to the 18-column CHAT_CONTACT table for greenDAO's AbstractDao.
 * createTable and dropTable manage the schema. The two bindValues overloads write an entity into
 * statement parameters 1 to 18. The two readEntity overloads read cursor columns offset+0 to
 * offset+17 back, into a new object or into an existing one. After an insert, updateKeyAfterInsert
 * stores the row id in the entity. Each field's position must match across Properties, the CREATE
 * TABLE column list, every bind and every read. Adding or reordering a column means changing all
 * of them.
 */
package com.ralmevia.chatdata.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ralmevia.chatdata.entity.ChatContact;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class ChatContactDao extends AbstractDao<ChatContact, Long> {
    public static final String TABLENAME = "CHAT_CONTACT";

    /**
     * The last argument is the SQL column name. It differs from the field name for Last_msgid
     * (last_msg_id), Last_msg (last_msg_info) and Contact_user (peer_info), so raw SQL must use
     * the column name.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "id");
        public static final Property Peer_id = new Property(1, Long.TYPE, "peer_id", false, "peer_id");
        public static final Property Create_time = new Property(2, Long.TYPE, "create_time", false, "create_time");
        public static final Property Update_time = new Property(3, Long.TYPE, "update_time", false, "update_time");
        public static final Property Last_msgid = new Property(4, Long.TYPE, "last_msgid", false, "last_msg_id");
        /**
         * Only the String properties, at positions 5, 6, 9 and 17, may be null; every Long.TYPE
         * and Integer.TYPE property maps to a NOT NULL column.
         */
        public static final Property Last_msg = new Property(5, String.class, "last_msg", false, "last_msg_info");
        public static final Property Contact_user = new Property(6, String.class, "contact_user", false, "peer_info");
        public static final Property Unread_count = new Property(7, Integer.TYPE, "unread_count", false, "unread_count");
        public static final Property Contact_type = new Property(8, Integer.TYPE, "contact_type", false, "contact_type");
        public static final Property Status = new Property(9, String.class, "status", false, "status");
        public static final Property Top_weight = new Property(10, Integer.TYPE, "top_weight", false, "top_weight");
        public static final Property Local_update_time = new Property(11, Long.TYPE, "local_update_time", false, "local_update_time");
        public static final Property Delete_flag = new Property(12, Integer.TYPE, "delete_flag", false, "delete_flag");
        public static final Property Version_id = new Property(13, Long.TYPE, "version_id", false, "version_id");
        public static final Property Unread_gift_count = new Property(14, Integer.TYPE, "unread_gift_count", false, "unread_gift_count");
        public static final Property Sort_key = new Property(15, Long.TYPE, "sort_key", false, "sort_key");
        public static final Property Stick = new Property(16, Integer.TYPE, "stick", false, "stick");
        public static final Property Extra = new Property(17, String.class, "extra", false, "extra");
    }

    public ChatContactDao(DaoConfig daoConfig, DaoSession daoSession) {
        super(daoConfig, daoSession);
    }

    public static void createTable(Database database, boolean ifNotExists) {
        String constraint;
        if (ifNotExists) {
            constraint = "IF NOT EXISTS ";
        } else {
            constraint = "";
        }
        // The id is the AUTOINCREMENT key, so a row inserted with a NULL id gets a new one. Each
        // non-text column is NOT NULL, matching the primitive fields.
        database.execSQL("CREATE TABLE " + constraint + "\"CHAT_CONTACT\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"peer_id\" INTEGER NOT NULL ,\"create_time\" INTEGER NOT NULL ,\"update_time\" INTEGER NOT NULL ,\"last_msg_id\" INTEGER NOT NULL ,\"last_msg_info\" TEXT,\"peer_info\" TEXT,\"unread_count\" INTEGER NOT NULL ,\"contact_type\" INTEGER NOT NULL ,\"status\" TEXT,\"top_weight\" INTEGER NOT NULL ,\"local_update_time\" INTEGER NOT NULL ,\"delete_flag\" INTEGER NOT NULL ,\"version_id\" INTEGER NOT NULL ,\"unread_gift_count\" INTEGER NOT NULL ,\"sort_key\" INTEGER NOT NULL ,\"stick\" INTEGER NOT NULL ,\"extra\" TEXT);");
        // Allows one contact row per peer_id; a second insert with the same peer_id fails with a
        // constraint error.
        database.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_CHAT_CONTACT_peer_id ON \"CHAT_CONTACT\" (\"peer_id\" ASC);");
        // A descending index on version_id; it uses the same optional IF NOT EXISTS prefix as the
        // table and the other index.
        database.execSQL("CREATE INDEX " + constraint + "IDX_CHAT_CONTACT_version_id_DESC ON \"CHAT_CONTACT\" (\"version_id\" DESC);");
    }

    public static void dropTable(Database database, boolean ifExists) {
        String constraint;
        StringBuilder sb = new StringBuilder();
        sb.append("DROP TABLE ");
        if (ifExists) {
            constraint = "IF EXISTS ";
        } else {
            constraint = "";
        }
        sb.append(constraint);
        sb.append("\"CHAT_CONTACT\"");
        // SQLite drops both indexes along with the table.
        database.execSQL(sb.toString());
    }

    @Override // org.greenrobot.greendao.AbstractDao
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; with offset 0 the id
        // comes from column 0.
        int idIndex = offset + 0;
        if (cursor.isNull(idIndex)) {
            return null;
        }
        return Long.valueOf(cursor.getLong(idIndex));
    }

    @Override // org.greenrobot.greendao.AbstractDao
    public boolean hasKey(ChatContact chatContact) {
        return chatContact.getId() != null;
    }

    @Override // org.greenrobot.greendao.AbstractDao
    public ChatContact readEntity(Cursor cursor, int offset) {
        Long id;
        String lastMsg;
        String contactUser;
        String status;
        String extra;
        // With offset 3, for example, status is read from column 12 and extra from column 20.
        int idIndex = offset + 0;
        if (cursor.isNull(idIndex)) {
            id = null;
        } else {
            id = Long.valueOf(cursor.getLong(idIndex));
        }
        // The NOT NULL columns are read with no isNull check.
        long peerId = cursor.getLong(offset + 1);
        long createTime = cursor.getLong(offset + 2);
        long updateTime = cursor.getLong(offset + 3);
        long lastMsgId = cursor.getLong(offset + 4);
        int lastMsgIndex = offset + 5;
        // The text columns check isNull, so a SQL NULL becomes a Java null.
        if (cursor.isNull(lastMsgIndex)) {
            lastMsg = null;
        } else {
            lastMsg = cursor.getString(lastMsgIndex);
        }
        int contactUserIndex = offset + 6;
        if (cursor.isNull(contactUserIndex)) {
            contactUser = null;
        } else {
            contactUser = cursor.getString(contactUserIndex);
        }
        int unreadCount = cursor.getInt(offset + 7);
        int contactType = cursor.getInt(offset + 8);
        int statusIndex = offset + 9;
        if (cursor.isNull(statusIndex)) {
            status = null;
        } else {
            status = cursor.getString(statusIndex);
        }
        int topWeight = cursor.getInt(offset + 10);
        long localUpdateTime = cursor.getLong(offset + 11);
        int deleteFlag = cursor.getInt(offset + 12);
        long versionId = cursor.getLong(offset + 13);
        int unreadGiftCount = cursor.getInt(offset + 14);
        long sortKey = cursor.getLong(offset + 15);
        int stick = cursor.getInt(offset + 16);
        int extraIndex = offset + 17;
        if (cursor.isNull(extraIndex)) {
            extra = null;
        } else {
            extra = cursor.getString(extraIndex);
        }
        // The arguments follow the column order. Swapping two long or int arguments would still
        // compile but would put values in the wrong fields.
        ChatContact chatContact = new ChatContact(id, peerId, createTime, updateTime, lastMsgId, lastMsg, contactUser, unreadCount, contactType, status, topWeight, localUpdateTime, deleteFlag, versionId, unreadGiftCount, sortKey, stick, extra);
        return chatContact;
    }

    @Override // org.greenrobot.greendao.AbstractDao
    protected final void bindValues(DatabaseStatement databaseStatement, ChatContact chatContact) {
        // The statement can be reused, so this makes skipped null text fields bind as NULL instead
        // of keeping the previous entity's values.
        databaseStatement.clearBindings();
        Long id = chatContact.getId();
        if (id != null) {
            // A null id leaves parameter 1 unbound, so SQLite assigns the AUTOINCREMENT key; a
            // non-null id is bound as given.
            databaseStatement.bindLong(1, id.longValue());
        }
        // The parameter index is the property position plus one, so Peer_id (position 1) binds at
        // 2 and Extra (position 17) at 18.
        databaseStatement.bindLong(2, chatContact.getPeer_id());
        databaseStatement.bindLong(3, chatContact.getCreate_time());
        databaseStatement.bindLong(4, chatContact.getUpdate_time());
        databaseStatement.bindLong(5, chatContact.getLast_msgid());
        String last_msg = chatContact.getLast_msg();
        if (last_msg != null) {
            databaseStatement.bindString(6, last_msg);
        }
        String contact_user = chatContact.getContact_user();
        if (contact_user != null) {
            databaseStatement.bindString(7, contact_user);
        }
        // The int fields are bound with bindLong, which widens them without loss.
        databaseStatement.bindLong(8, chatContact.getUnread_count());
        databaseStatement.bindLong(9, chatContact.getContact_type());
        String status = chatContact.getStatus();
        if (status != null) {
            databaseStatement.bindString(10, status);
        }
        databaseStatement.bindLong(11, chatContact.getTop_weight());
        databaseStatement.bindLong(12, chatContact.getLocal_update_time());
        databaseStatement.bindLong(13, chatContact.getDelete_flag());
        databaseStatement.bindLong(14, chatContact.getVersion_id());
        databaseStatement.bindLong(15, chatContact.getUnread_gift_count());
        databaseStatement.bindLong(16, chatContact.getSort_key());
        databaseStatement.bindLong(17, chatContact.getStick());
        String extra = chatContact.getExtra();
        if (extra != null) {
            databaseStatement.bindString(18, extra);
        }
    }

    @Override // org.greenrobot.greendao.AbstractDao
    protected final void bindValues(SQLiteStatement sQLiteStatement, ChatContact chatContact) {
        // Mirrors the DatabaseStatement overload bind for bind; any change to one must be made to
        // the other.
        sQLiteStatement.clearBindings();
        Long id = chatContact.getId();
        if (id != null) {
            sQLiteStatement.bindLong(1, id.longValue());
        }
        sQLiteStatement.bindLong(2, chatContact.getPeer_id());
        sQLiteStatement.bindLong(3, chatContact.getCreate_time());
        sQLiteStatement.bindLong(4, chatContact.getUpdate_time());
        sQLiteStatement.bindLong(5, chatContact.getLast_msgid());
        String last_msg = chatContact.getLast_msg();
        if (last_msg != null) {
            sQLiteStatement.bindString(6, last_msg);
        }
        String contact_user = chatContact.getContact_user();
        if (contact_user != null) {
            sQLiteStatement.bindString(7, contact_user);
        }
        sQLiteStatement.bindLong(8, chatContact.getUnread_count());
        sQLiteStatement.bindLong(9, chatContact.getContact_type());
        String status = chatContact.getStatus();
        if (status != null) {
            sQLiteStatement.bindString(10, status);
        }
        sQLiteStatement.bindLong(11, chatContact.getTop_weight());
        sQLiteStatement.bindLong(12, chatContact.getLocal_update_time());
        sQLiteStatement.bindLong(13, chatContact.getDelete_flag());
        sQLiteStatement.bindLong(14, chatContact.getVersion_id());
        sQLiteStatement.bindLong(15, chatContact.getUnread_gift_count());
        sQLiteStatement.bindLong(16, chatContact.getSort_key());
        sQLiteStatement.bindLong(17, chatContact.getStick());
        String extra = chatContact.getExtra();
        if (extra != null) {
            sQLiteStatement.bindString(18, extra);
        }
    }

    @Override // org.greenrobot.greendao.AbstractDao
    public void readEntity(Cursor cursor, ChatContact chatContact, int offset) {
        Long id;
        String lastMsg;
        String contactUser;
        String status;
        String extra;
        int idIndex = offset + 0;
        if (cursor.isNull(idIndex)) {
            id = null;
        } else {
            id = Long.valueOf(cursor.getLong(idIndex));
        }
        // Every field, the id included, is overwritten. The reused object then matches the row,
        // and NULL text columns clear any old values.
        chatContact.setId(id);
        chatContact.setPeer_id(cursor.getLong(offset + 1));
        chatContact.setCreate_time(cursor.getLong(offset + 2));
        chatContact.setUpdate_time(cursor.getLong(offset + 3));
        chatContact.setLast_msgid(cursor.getLong(offset + 4));
        int lastMsgIndex = offset + 5;
        if (cursor.isNull(lastMsgIndex)) {
            lastMsg = null;
        } else {
            lastMsg = cursor.getString(lastMsgIndex);
        }
        // Set even when null, so a value left from an earlier row does not survive.
        chatContact.setLast_msg(lastMsg);
        int contactUserIndex = offset + 6;
        if (cursor.isNull(contactUserIndex)) {
            contactUser = null;
        } else {
            contactUser = cursor.getString(contactUserIndex);
        }
        chatContact.setContact_user(contactUser);
        chatContact.setUnread_count(cursor.getInt(offset + 7));
        chatContact.setContact_type(cursor.getInt(offset + 8));
        int statusIndex = offset + 9;
        if (cursor.isNull(statusIndex)) {
            status = null;
        } else {
            status = cursor.getString(statusIndex);
        }
        chatContact.setStatus(status);
        chatContact.setTop_weight(cursor.getInt(offset + 10));
        chatContact.setLocal_update_time(cursor.getLong(offset + 11));
        chatContact.setDelete_flag(cursor.getInt(offset + 12));
        chatContact.setVersion_id(cursor.getLong(offset + 13));
        chatContact.setUnread_gift_count(cursor.getInt(offset + 14));
        chatContact.setSort_key(cursor.getLong(offset + 15));
        chatContact.setStick(cursor.getInt(offset + 16));
        int extraIndex = offset + 17;
        if (cursor.isNull(extraIndex)) {
            extra = null;
        } else {
            extra = cursor.getString(extraIndex);
        }
        chatContact.setExtra(extra);
    }

    @Override // org.greenrobot.greendao.AbstractDao
    protected final Long updateKeyAfterInsert(ChatContact chatContact, long rowId) {
        // For example, an insert that returns row id 42 sets the contact's id to 42 and returns 42
        // as its key.
        chatContact.setId(Long.valueOf(rowId));
        return Long.valueOf(rowId);
    }

    @Override // org.greenrobot.greendao.AbstractDao
    public Long getKey(ChatContact chatContact) {
        // Returns null both for a null entity and for one that has not been inserted yet.
        if (chatContact != null) {
            return chatContact.getId();
        }
        return null;
    }

    @Override // org.greenrobot.greendao.AbstractDao
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run updates on these entities.
        return true;
    }
}
