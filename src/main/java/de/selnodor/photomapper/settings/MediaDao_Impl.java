/*
 * Implements the media data-access operations on a Room database, mapping each MediaItem to one
 * row of the media table. Inserts go through an insertion adapter inside one transaction, reads
 * rebuild MediaItem objects column by column, and the media type travels as text through
 * Converters in both directions. getAllMedia returns LiveData whose query reruns whenever the
 * invalidation tracker reports a change to the media table, while count runs synchronously on the
 * calling thread.
 */
package de.selnodor.photomapper.settings;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import de.selnodor.photomapper.model.MediaItem;
import de.selnodor.photomapper.model.MediaItem.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class MediaDao_Impl implements MediaDao {

    private final RoomDatabase database;

    /**
     * Shared by the insert binding and the read loop, so the stored text form of a type
     * round-trips through the same mapping.
     */
    private final Converters converters = new Converters();

    private final EntityInsertionAdapter<MediaItem> insertionAdapter;

    public MediaDao_Impl(RoomDatabase database) {
        this.database = database;
        // The adapter binds each MediaItem to the statement from createQuery and executes it once
        // per item.
        this.insertionAdapter = new EntityInsertionAdapter<MediaItem>(database) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE means an item whose media_id already exists overwrites the
                // stored row instead of failing, since media_id is the primary key.
                return "INSERT OR REPLACE INTO `media` (`type`,`media_id`,`filename`,`path`,`latitude`,`longitude`,`date`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MediaItem value) {
                // Placeholders are numbered from 1 in the column order of the INSERT above;
                // changing that column list means renumbering every bind.
                String _tmp = MediaDao_Impl.this.converters.fromMediaType(value.getType());
                // The null branches bind NULL, but type, media_id, filename and path are NOT NULL
                // columns, so callers must supply all four for the insert to succeed.
                if (_tmp == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, _tmp);
                }
                if (value.getMediaId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getMediaId());
                }
                if (value.getFilename() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getFilename());
                }
                if (value.getPath() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPath());
                }
                // Coordinates and timestamp are primitives, so they are bound directly without a
                // null branch; the timestamp goes into the column named date.
                stmt.bindDouble(5, value.getLatitude());
                stmt.bindDouble(6, value.getLongitude());
                stmt.bindLong(7, value.getTimestamp());
            }
        };
    }

    @Override
    public LiveData<List<MediaItem>> getAllMedia() {
        // The statement takes no bind arguments, hence the count 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM media", 0);
        // Observes only the media table outside a transaction; the callable runs again after each
        // invalidation of that table and observers receive the fresh list.
        return database.getInvalidationTracker().createLiveData(new String[]{"media"}, false, new Callable<List<MediaItem>>() {
            @Override
            public List<MediaItem> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column indexes are resolved by name once before the loop, so the mapping
                    // does not depend on the table's column order; a missing column throws.
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "media_id");
                    final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
                    final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
                    final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
                    final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    // Presized with the row count so the list does not grow while filling.
                    final List<MediaItem> _result = new ArrayList<MediaItem>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final MediaItem _item;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfType);
                        // The type text goes back through Converters; a name with no matching
                        // MediaType constant makes valueOf throw and the whole read fails.
                        final MediaType _tmpType = converters.toMediaType(_tmp);
                        final String _tmpMediaId;
                        _tmpMediaId = _cursor.getString(_cursorIndexOfMediaId);
                        final String _tmpFilename;
                        _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
                        final String _tmpPath;
                        _tmpPath = _cursor.getString(_cursorIndexOfPath);
                        final double _tmpLatitude;
                        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                        final double _tmpLongitude;
                        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                        final long _tmpTimestamp;
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        // Arguments follow MediaItem's constructor order, with the date column
                        // supplying the timestamp.
                        _item = new MediaItem(_tmpType, _tmpMediaId, _tmpFilename, _tmpPath, _tmpLatitude, _tmpLongitude, _tmpTimestamp);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing in finally releases the cursor even when mapping a row throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public void insertAll(List<MediaItem> media) {
        // Throws if called from inside a suspending Room transaction, where this blocking call is
        // not allowed.
        database.assertNotSuspendingTransaction();
        // The whole list goes into one transaction, so either every item is stored or, if one row
        // fails, none are.
        database.beginTransaction();
        try {
            insertionAdapter.insert(media);
            // Without this mark, endTransaction rolls back every insert.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public long count() {
        // media_id is the NOT NULL primary key, so COUNT(media_id) equals the number of rows.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(media_id) FROM media", 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final long _result;
            // An aggregate query yields one row; the else branch returns 0 if the cursor is empty
            // anyway.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            // Unlike getAllMedia, this statement is released right after its single use.
            _statement.release();
        }
    }
}
