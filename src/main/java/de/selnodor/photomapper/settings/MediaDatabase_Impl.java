/*
 * Supplies Room with the concrete media database: how to create, validate and drop its single
 * media table, and which tables the invalidation tracker watches. createOpenHelper wraps a
 * RoomOpenHelper delegate for schema version 1 in the SQLite helper from the configuration, so
 * table creation, migration hooks and the schema check run when the file is opened. The DAO is
 * created lazily once and then reused, and clearAllTables empties the table inside a transaction.
 */
package de.selnodor.photomapper.settings;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class MediaDatabase_Impl extends MediaDatabase {

    /**
     * Volatile so the double-checked locking in getMediaDao hands other threads a fully built DAO.
     */
    private volatile MediaDao mediaDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate's number is the schema version; opening a file stored with another version
        // goes through Room's migration handling.
        RoomOpenHelper openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // These columns must match MediaItem's fields and the expected TableInfo in
                // onValidateSchema, or the schema check fails on open.
                db.execSQL("CREATE TABLE IF NOT EXISTS `media` (`type` TEXT NOT NULL, `media_id` TEXT NOT NULL, `filename` TEXT NOT NULL, `path` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `date` INTEGER NOT NULL, PRIMARY KEY(`media_id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The stored identity hash is the same string passed to RoomOpenHelper below; Room
                // compares them on open to notice a changed schema.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '16cbdd1fe02d73bb843aee3cf08db955')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `media`");
                // Lets each registered callback react after the table was dropped by a destructive
                // migration.
                if (mCallbacks != null) {
                    int size = mCallbacks.size();
                    for (int i = 0; i < size; ++i) {
                        mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                if (MediaDatabase_Impl.this.mCallbacks != null) {
                    int size = MediaDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; ++i) {
                        MediaDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Keeps the opened database and starts invalidation tracking before the callbacks
                // run, so LiveData queries see changes from the first write.
                MediaDatabase_Impl.this.mDatabase = db;
                MediaDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (MediaDatabase_Impl.this.mCallbacks != null) {
                    int size = MediaDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; ++i) {
                        MediaDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes Room's full-text sync triggers before a migration alters tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap<String, TableInfo.Column> columns = new HashMap<>(7);
                // Each column gives name, SQL type, not-null flag, primary-key position (1 for
                // media_id, 0 for the rest), default value and its origin.
                columns.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                columns.put("media_id", new TableInfo.Column("media_id", "TEXT", true, 1, null, 1));
                columns.put("filename", new TableInfo.Column("filename", "TEXT", true, 0, null, 1));
                columns.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, 1));
                columns.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
                columns.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
                columns.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> indices = new HashSet<>(0);
                TableInfo expected = new TableInfo("media", columns, foreignKeys, indices);
                // Reads the table layout actually in the file and compares it with the expected
                // one; any difference returns a failed result whose message shows both, and Room
                // then refuses to open the database.
                TableInfo found = TableInfo.read(db, "media");
                if (!expected.equals(found)) {
                    return new RoomOpenHelper.ValidationResult(false, "media(de.selnodor.photomapper.model.MediaItem).\n"
                            + " Expected:\n" + expected + "\n"
                            + " Found:\n" + found);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "16cbdd1fe02d73bb843aee3cf08db955", "b217a577cf3372fc88f23a929139f27a");
        // Builds the SQLite helper from the configuration's context, name and factory, with the
        // Room callback attached so the hooks above run.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(openCallback);
        SupportSQLiteOpenHelper.Configuration helperConfiguration = builder.build();
        return configuration.sqliteOpenHelperFactory.create(helperConfiguration);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables and no views, so only the media table is tracked.
        HashMap<String, String> shadowTablesMap = new HashMap<>(
                0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "media");
    }


    @Override
    public void clearAllTables() {
        // DELETE keeps the table and its schema while removing every row; the transaction makes
        // the wipe all-or-nothing.
        beginTransaction();
        try {
            getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `media`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public MediaDao getMediaDao() {
        // The fast path reads the volatile field without locking; only early callers synchronize,
        // and the second null check inside the lock stops two threads from each creating a DAO.
        if (mediaDao != null) {
            return mediaDao;
        } else {
            synchronized (this) {
                if (mediaDao == null) {
                    mediaDao = new MediaDao_Impl(this);
                }
                return mediaDao;
            }
        }
    }
}
