/*
 * Maps ChatMessage objects to the CHAT_MESSAGE SQLite table for greenDAO. Properties lists the
 * eighteen columns with their ordinal, Java type and column name, and createTable builds the table
 * in that same order with three indexes. The two bindValues overloads write an entity into
 * statement positions ordinal + 1, and readEntity and readKey read cursor columns offset + ordinal
 * back out. The id column is the only key: it is left NULL on insert when the entity has none, and
 * the generated row id is then written back into the entity.
 */
package com.ralmevia.chatdata.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ralmevia.chatdata.entity.ChatMessage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "CHAT_MESSAGE".
*/
public class ChatMessageDao extends AbstractDao<ChatMessage, Long> {

    public static final String TABLENAME = "CHAT_MESSAGE";

    /**
     * Properties of entity ChatMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and the only property flagged as primary key; its boxed Long type lets the id
         * stay null until an insert assigns one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Create_time = new Property(1, long.class, "create_time", false, "create_time");
        public final static Property Update_time = new Property(2, long.class, "update_time", false, "update_time");
        /**
         * Java property names and column names differ here: msgid is stored in msg_id, and below
         * type goes to msg_type and is_sender to is_send, so raw SQL must use the column names.
         */
        public final static Property Msgid = new Property(3, long.class, "msgid", false, "msg_id");
        public final static Property Content = new Property(4, String.class, "content", false, "content");
        public final static Property Status = new Property(5, int.class, "status", false, "status");
        public final static Property Type = new Property(6, int.class, "type", false, "msg_type");
        public final static Property Has_read = new Property(7, int.class, "has_read", false, "has_read");
        /**
         * Declared boolean but stored in an INTEGER column as 1 or 0.
         */
        public final static Property Is_sender = new Property(8, boolean.class, "is_sender", false, "is_send");
        public final static Property Seq_id = new Property(9, long.class, "seq_id", false, "seq_id");
        public final static Property Delete_flag = new Property(10, int.class, "delete_flag", false, "delete_flag");
        public final static Property Peer_id = new Property(11, long.class, "peer_id", false, "peer_id");
        public final static Property Version_id = new Property(12, long.class, "version_id", false, "version_id");
        public final static Property Msg_error = new Property(13, String.class, "msg_error", false, "msg_error");
        public final static Property Sort_key = new Property(14, long.class, "sort_key", false, "sort_key");
        public final static Property Extra = new Property(15, String.class, "extra", false, "extra");
        public final static Property Owner_id = new Property(16, int.class, "owner_id", false, "owner_id");
        /**
         * Ordinals run from 0 to 17 with no gaps; each one is also the cursor offset in readEntity
         * and, plus one, the bind position in bindValues.
         */
        public final static Property Read_status = new Property(17, String.class, "read_status", false, "read_status");
    }


    public ChatMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix is applied to the index statements below, so a repeat call with
        // ifNotExists true skips both the table and its indexes.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must follow the Property ordinals. Only id and the four TEXT columns
        // (content, msg_error, extra, read_status) accept NULL; every other column is NOT NULL and
        // is bound from a primitive.
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT_MESSAGE\" (" +
                "\"id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"create_time\" INTEGER NOT NULL ," + // 1: create_time
                "\"update_time\" INTEGER NOT NULL ," + // 2: update_time
                "\"msg_id\" INTEGER NOT NULL ," + // 3: msgid
                "\"content\" TEXT," + // 4: content
                "\"status\" INTEGER NOT NULL ," + // 5: status
                "\"msg_type\" INTEGER NOT NULL ," + // 6: type
                "\"has_read\" INTEGER NOT NULL ," + // 7: has_read
                "\"is_send\" INTEGER NOT NULL ," + // 8: is_sender
                "\"seq_id\" INTEGER NOT NULL ," + // 9: seq_id
                "\"delete_flag\" INTEGER NOT NULL ," + // 10: delete_flag
                "\"peer_id\" INTEGER NOT NULL ," + // 11: peer_id
                "\"version_id\" INTEGER NOT NULL ," + // 12: version_id
                "\"msg_error\" TEXT," + // 13: msg_error
                "\"sort_key\" INTEGER NOT NULL ," + // 14: sort_key
                "\"extra\" TEXT," + // 15: extra
                "\"owner_id\" INTEGER NOT NULL ," + // 16: owner_id
                "\"read_status\" TEXT);"); // 17: read_status
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_CHAT_MESSAGE_peer_id ON \"CHAT_MESSAGE\"" +
                " (\"peer_id\" ASC);");
        // msg_id and seq_id get descending indexes, while peer_id gets an ascending one.
        db.execSQL("CREATE INDEX " + constraint + "IDX_CHAT_MESSAGE_msg_id_DESC ON \"CHAT_MESSAGE\"" +
                " (\"msg_id\" DESC);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_CHAT_MESSAGE_seq_id_DESC ON \"CHAT_MESSAGE\"" +
                " (\"seq_id\" DESC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // SQLite drops a table's indexes together with the table, so no separate DROP INDEX is
        // needed.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT_MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ChatMessage entity) {
        // greenDAO reuses compiled statements across entities; clearing first makes every position
        // skipped below bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves position 1 unbound, so SQLite's AUTOINCREMENT picks the new row id on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getCreate_time());
        stmt.bindLong(3, entity.getUpdate_time());
        stmt.bindLong(4, entity.getMsgid());
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
        stmt.bindLong(6, entity.getStatus());
        stmt.bindLong(7, entity.getType());
        stmt.bindLong(8, entity.getHas_read());
        // true is bound as 1 and false as 0; readEntity turns any nonzero value back into true.
        stmt.bindLong(9, entity.getIs_sender() ? 1L: 0L);
        stmt.bindLong(10, entity.getSeq_id());
        stmt.bindLong(11, entity.getDelete_flag());
        stmt.bindLong(12, entity.getPeer_id());
        stmt.bindLong(13, entity.getVersion_id());
 
        String msg_error = entity.getMsg_error();
        if (msg_error != null) {
            stmt.bindString(14, msg_error);
        }
        stmt.bindLong(15, entity.getSort_key());
 
        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(16, extra);
        }
        stmt.bindLong(17, entity.getOwner_id());
 
        String read_status = entity.getRead_status();
        if (read_status != null) {
            stmt.bindString(18, read_status);
        }
    }

    /**
     * Uses the same positions and null handling as the DatabaseStatement overload; the two must be
     * changed together so an entity saves identically through either statement type.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ChatMessage entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getCreate_time());
        stmt.bindLong(3, entity.getUpdate_time());
        stmt.bindLong(4, entity.getMsgid());
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
        stmt.bindLong(6, entity.getStatus());
        stmt.bindLong(7, entity.getType());
        stmt.bindLong(8, entity.getHas_read());
        stmt.bindLong(9, entity.getIs_sender() ? 1L: 0L);
        stmt.bindLong(10, entity.getSeq_id());
        stmt.bindLong(11, entity.getDelete_flag());
        stmt.bindLong(12, entity.getPeer_id());
        stmt.bindLong(13, entity.getVersion_id());
 
        String msg_error = entity.getMsg_error();
        if (msg_error != null) {
            stmt.bindString(14, msg_error);
        }
        stmt.bindLong(15, entity.getSort_key());
 
        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(16, extra);
        }
        stmt.bindLong(17, entity.getOwner_id());
 
        String read_status = entity.getRead_status();
        if (read_status != null) {
            stmt.bindString(18, read_status);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor: 0 for a plain query, larger
        // when the row is combined with other tables' columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ChatMessage readEntity(Cursor cursor, int offset) {
        // Arguments follow the ChatMessage constructor order; NOT NULL columns are read directly,
        // while id and the four TEXT columns are checked with isNull first. For example, a row
        // with is_send 1 and msg_error NULL yields is_sender true and a null msg_error.
        ChatMessage entity = new ChatMessage(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // create_time
            cursor.getLong(offset + 2), // update_time
            cursor.getLong(offset + 3), // msgid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // content
            cursor.getInt(offset + 5), // status
            cursor.getInt(offset + 6), // type
            cursor.getInt(offset + 7), // has_read
            cursor.getShort(offset + 8) != 0, // is_sender
            cursor.getLong(offset + 9), // seq_id
            cursor.getInt(offset + 10), // delete_flag
            cursor.getLong(offset + 11), // peer_id
            cursor.getLong(offset + 12), // version_id
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // msg_error
            cursor.getLong(offset + 14), // sort_key
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // extra
            cursor.getInt(offset + 16), // owner_id
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17) // read_status
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChatMessage entity, int offset) {
        // Overwrites every field of an existing object from the row instead of allocating a new
        // message, and sets id to null if that column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCreate_time(cursor.getLong(offset + 1));
        entity.setUpdate_time(cursor.getLong(offset + 2));
        entity.setMsgid(cursor.getLong(offset + 3));
        entity.setContent(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStatus(cursor.getInt(offset + 5));
        entity.setType(cursor.getInt(offset + 6));
        entity.setHas_read(cursor.getInt(offset + 7));
        entity.setIs_sender(cursor.getShort(offset + 8) != 0);
        entity.setSeq_id(cursor.getLong(offset + 9));
        entity.setDelete_flag(cursor.getInt(offset + 10));
        entity.setPeer_id(cursor.getLong(offset + 11));
        entity.setVersion_id(cursor.getLong(offset + 12));
        entity.setMsg_error(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSort_key(cursor.getLong(offset + 14));
        entity.setExtra(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setOwner_id(cursor.getInt(offset + 16));
        entity.setRead_status(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(ChatMessage entity, long rowId) {
        // Copies the generated row id into the entity so a later update or delete can find the
        // row. In SQLite an INTEGER PRIMARY KEY column holds the row id itself, so rowId 42 means
        // id 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ChatMessage entity) {
        // Tolerates a null entity by returning null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ChatMessage entity) {
        // Unlike getKey, this dereferences entity, so it must not be null; a null id means the
        // entity has no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
