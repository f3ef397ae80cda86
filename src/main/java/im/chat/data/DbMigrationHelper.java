/*
 * Drops and recreates the tables of the given DAO classes. It calls their static table methods by
 * reflection, because greenDAO declares those methods on each generated DAO class and not on
 * AbstractDao.
 */
package im.chat.data;

import android.util.Log;

import java.lang.reflect.Method;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;

/**
 * Rebuilds chat tables on a schema upgrade: each DAO's table is dropped and created again through
 * the DAO's static dropTable/createTable.
 */
public final class DbMigrationHelper {

    private static final String TAG = "DbMigrationHelper";

    private DbMigrationHelper() {
    }

    /**
     * Every table is dropped before any is created, so existing rows are lost.
     */
    @SafeVarargs
    public static void recreateTables(Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            invoke(daoClass, "dropTable", db, true);
        }
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            invoke(daoClass, "createTable", db, true);
        }
    }

    private static void invoke(Class<? extends AbstractDao<?, ?>> daoClass, String name, Database db, boolean flag) {
        try {
            // getDeclaredMethod finds only a method declared on that exact class. The null
            // receiver fits a static method, and recreateTables always passes true as its boolean.
            Method method = daoClass.getDeclaredMethod(name, Database.class, boolean.class);
            method.invoke(null, db, flag);
        } catch (Exception e) {
            Log.e(TAG, name + " failed for " + daoClass.getSimpleName(), e);
            throw new RuntimeException(e);
        }
    }
}
