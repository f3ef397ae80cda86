/*
 * Maps ChatBlock objects to the three-column CHAT_BLOCK table for greenDAO's AbstractDao.
 * createTable and dropTable handle the schema. The bindValues overloads write id, peer_id and
 * blocks_content into statement parameters 1 to 3. The readEntity overloads and readKey read the
 * same columns back from the cursor, starting at an offset. updateKeyAfterInsert copies the new
 * row id into the entity. Column order must agree across Properties, the SQL, the binds and the
 * reads.
 */
package com.ralmevia.chatdata.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ralmevia.chatdata.entity.ChatBlock;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class ChatBlockDao extends AbstractDao<ChatBlock, Long> {
    public static final String TABLENAME = "CHAT_BLOCK";

    /**
     * Each Property's first argument is its position; the bind index is that position plus one.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "id");
        public static final Property Peer_id = new Property(1, Long.TYPE, "peer_id", false, "peer_id");
        public static final Property Blocks_content = new Property(2, String.class, "blocks_content", false, "blocks_content");
    }

    public ChatBlockDao(DaoConfig daoConfig, DaoSession daoSession) {
        super(daoConfig, daoSession);
    }

    public static void createTable(Database database, boolean ifNotExists) {
        String constraint;
        if (ifNotExists) {
            constraint = "IF NOT EXISTS ";
        } else {
            constraint = "";
        }
        // A row inserted with a NULL id gets a new one from AUTOINCREMENT.
        database.execSQL("CREATE TABLE " + constraint + "\"CHAT_BLOCK\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"peer_id\" INTEGER NOT NULL ,\"blocks_content\" TEXT);");
        // Allows at most one row per peer_id, so inserting a second block for the same peer fails
        // the constraint.
        database.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_CHAT_BLOCK_peer_id ON \"CHAT_BLOCK\" (\"peer_id\" ASC);");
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
        sb.append("\"CHAT_BLOCK\"");
        // SQLite drops the table's index along with the table.
        database.execSQL(sb.toString());
    }

    @Override // org.greenrobot.greendao.AbstractDao
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so id sits at offset+0.
        int idIndex = offset + 0;
        if (cursor.isNull(idIndex)) {
            return null;
        }
        return Long.valueOf(cursor.getLong(idIndex));
    }

    @Override // org.greenrobot.greendao.AbstractDao
    protected final void bindValues(DatabaseStatement databaseStatement, ChatBlock chatBlock) {
        // The statement can be reused, so this makes a skipped null field bind as NULL instead of
        // keeping the previous entity's value.
        databaseStatement.clearBindings();
        Long id = chatBlock.getId();
        if (id != null) {
            // A null id leaves parameter 1 unbound, so SQLite assigns the key.
            databaseStatement.bindLong(1, id.longValue());
        }
        // peer_id is a primitive and the column is NOT NULL, so it is bound with no null check.
        databaseStatement.bindLong(2, chatBlock.getPeer_id());
        String blocks_content = chatBlock.getBlocks_content();
        if (blocks_content != null) {
            databaseStatement.bindString(3, blocks_content);
        }
    }

    @Override // org.greenrobot.greendao.AbstractDao
    public boolean hasKey(ChatBlock chatBlock) {
        return chatBlock.getId() != null;
    }

    @Override // org.greenrobot.greendao.AbstractDao
    public ChatBlock readEntity(Cursor cursor, int offset) {
        Long id;
        int idIndex = offset + 0;
        String blocksContent = null;
        if (cursor.isNull(idIndex)) {
            id = null;
        } else {
            id = Long.valueOf(cursor.getLong(idIndex));
        }
        // Read without an isNull check because the column is NOT NULL.
        long peerId = cursor.getLong(offset + 1);
        int contentIndex = offset + 2;
        if (!cursor.isNull(contentIndex)) {
            blocksContent = cursor.getString(contentIndex);
        }
        // For example, with offset 4 the id comes from column 4, peer_id from 5 and blocks_content
        // from 6.
        return new ChatBlock(id, peerId, blocksContent);
    }

    @Override // org.greenrobot.greendao.AbstractDao
    protected final void bindValues(SQLiteStatement sQLiteStatement, ChatBlock chatBlock) {
        // Mirrors the DatabaseStatement overload; both must change together.
        sQLiteStatement.clearBindings();
        Long id = chatBlock.getId();
        if (id != null) {
            sQLiteStatement.bindLong(1, id.longValue());
        }
        sQLiteStatement.bindLong(2, chatBlock.getPeer_id());
        String blocks_content = chatBlock.getBlocks_content();
        if (blocks_content != null) {
            sQLiteStatement.bindString(3, blocks_content);
        }
    }

    @Override // org.greenrobot.greendao.AbstractDao
    public void readEntity(Cursor cursor, ChatBlock chatBlock, int offset) {
        Long id;
        String blocksContent;
        int idIndex = offset + 0;
        if (cursor.isNull(idIndex)) {
            id = null;
        } else {
            id = Long.valueOf(cursor.getLong(idIndex));
        }
        chatBlock.setId(id);
        chatBlock.setPeer_id(cursor.getLong(offset + 1));
        int contentIndex = offset + 2;
        if (cursor.isNull(contentIndex)) {
            blocksContent = null;
        } else {
            blocksContent = cursor.getString(contentIndex);
        }
        chatBlock.setBlocks_content(blocksContent);
    }

    @Override // org.greenrobot.greendao.AbstractDao
    protected final Long updateKeyAfterInsert(ChatBlock chatBlock, long rowId) {
        // For example, an insert that returns row id 7 sets the entity's id to 7 and returns 7 as
        // its key.
        chatBlock.setId(Long.valueOf(rowId));
        return Long.valueOf(rowId);
    }

    @Override // org.greenrobot.greendao.AbstractDao
    public Long getKey(ChatBlock chatBlock) {
        // Returns null both for a null entity and for one not yet inserted.
        if (chatBlock != null) {
            return chatBlock.getId();
        }
        return null;
    }

    @Override // org.greenrobot.greendao.AbstractDao
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run updates on these entities.
        return true;
    }
}
