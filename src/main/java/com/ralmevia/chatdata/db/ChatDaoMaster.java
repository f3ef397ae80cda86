/*
 * Ties the three chat tables for blocks, contacts and messages to one greenDAO schema at version
 * 10. The static create and drop helpers run the three DAO table statements in a fixed order, and
 * the open helpers call them when Android creates or upgrades the database file. The constructor
 * registers each DAO class, so every session it hands out shares the same per-DAO configuration
 * map.
 */
package com.ralmevia.chatdata.db;

import android.content.Context;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 10): knows all DAOs.
*/
public class ChatDaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helper; raising it makes Android call onUpgrade for an existing file,
     * which with DevOpenHelper erases all stored rows.
     */
    public static final int SCHEMA_VERSION = 10;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        ChatBlockDao.createTable(db, ifNotExists);
        ChatContactDao.createTable(db, ifNotExists);
        ChatMessageDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        ChatBlockDao.dropTable(db, ifExists);
        ChatContactDao.dropTable(db, ifExists);
        ChatMessageDao.dropTable(db, ifExists);
    }
    
    public static abstract class ChatOpenHelper extends DatabaseOpenHelper {
        public ChatOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false issues a plain CREATE TABLE, which errors if a table already exists;
            // here it runs on a fresh file, or in DevOpenHelper right after dropAllTables.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade and recreates them. */
    public static class DevOpenHelper extends ChatOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // IF EXISTS lets the drop succeed even when a table was never created under the older
            // schema.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public ChatDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ChatBlockDao.class);
        registerDaoClass(ChatContactDao.class);
        registerDaoClass(ChatMessageDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
