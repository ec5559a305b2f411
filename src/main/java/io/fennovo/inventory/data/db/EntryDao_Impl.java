/*
 * Reads and writes Entry rows in SQLite through a Room database. Entries are inserted or replaced,
 * fetched one at a time by id or by project and code, observed as a live list, and purged once
 * marked deleted. Each field is bound to or read from its column by hand: booleans are stored as 0
 * or 1, and the scan date is stored as a nullable long through Converters. Writes run inside a
 * transaction that commits only after the statement succeeds. One-shot reads open a pooled query
 * and release it in a finally block, while the live list hands its query to EntryListCallable.
 */
package io.fennovo.inventory.data.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.fennovo.inventory.data.models.Entry;

import java.util.Date;
import java.util.List;

public final class EntryDao_Impl implements EntryDao {
    /**
     * EntryListCallable reads this field to run the live-list query against the same database.
     */
    public final RoomDatabase __db;

    /**
     * Built once per DAO; binds an Entry to the nine insert placeholders in column order.
     */
    public final EntityInsertionAdapter<Entry> __insertionAdapterOfEntry;

    /**
     * Reused across cleanUp calls; each call acquires it and hands it back in a finally block.
     */
    public final SharedSQLiteStatement __preparedStmtOfCleanUp;

    public EntryDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfEntry = new EntityInsertionAdapter<Entry>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so SQLite assigns a fresh row id. For
                // example, an Entry with id 0 gets the next free id, while one with id 42 is
                // written as 42. OR REPLACE deletes any row that conflicts on a unique key before
                // writing, so reinserting a stored entry overwrites it instead of failing.
                return "INSERT OR REPLACE INTO `Entry` (`id`,`code`,`refName`,`count`,`countTarget`,`extra`,`deleted`,`lastScan`,`project_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Entry value) {
                // The id is always bound as a number; the nullif in the query decides whether it
                // means a new row.
                stmt.bindLong(1, value.id);
                // Each nullable string column gets an explicit NULL when its field is null;
                // refName and extra follow the same pattern.
                if (value.code == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.code);
                }
                if (value.refName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.refName);
                }
                // Counts are ints widened to long for bindLong, so no range is lost.
                stmt.bindLong(4, (long) value.count);
                stmt.bindLong(5, (long) value.countTarget);
                if (value.extra == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.extra);
                }
                final int _tmp;
                // The flag is stored as 1 or 0, which are the values cleanUp and the reads compare
                // against.
                _tmp = value.deleted ? 1 : 0;
                stmt.bindLong(7, _tmp);
                final Long _tmp_1;
                // Converters gives the date as a long or as null; a null becomes a NULL column,
                // and reads then hand null back to fromTimestamp.
                _tmp_1 = Converters.dateToTimestamp(value.lastScan);
                if (_tmp_1 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, _tmp_1);
                }
                stmt.bindLong(9, (long) value.projectId);
            }
        };
        this.__preparedStmtOfCleanUp = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes only the given project's rows that were soft-deleted; rows with deleted
                // = 0 and rows of other projects are kept.
                final String _query = "DELETE from entry WHERE project_id = ? AND deleted = 1";
                return _query;
            }
        };
    }

    @Override
    public long insert(final Entry entry) {
        // Room rejects this blocking call when the thread is inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the row id SQLite assigned or kept. If the statement throws,
            // setTransactionSuccessful is skipped and endTransaction rolls the insert back.
            long _result = __insertionAdapterOfEntry.insertAndReturnId(entry);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Entry findByCode(long projectId, String code, boolean deleted) {
        // The deleted argument selects either live rows (false, bound as 0) or soft-deleted ones
        // (true, bound as 1).
        final String _sql = "SELECT * from entry WHERE project_id = ? AND code = ? AND deleted = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, projectId);
        _argIndex = 2;
        // A null code binds NULL, and code = NULL is never true in SQL, so a null code always
        // yields null.
        if (code == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, code);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, deleted ? 1 : 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Each lookup throws if the column is absent from the result instead of leaving a
            // field at its default.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
            final int _cursorIndexOfRefName = CursorUtil.getColumnIndexOrThrow(_cursor, "refName");
            final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
            final int _cursorIndexOfCountTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "countTarget");
            final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            final int _cursorIndexOfLastScan = CursorUtil.getColumnIndexOrThrow(_cursor, "lastScan");
            final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "project_id");
            final Entry _result;
            // Only the first matching row is read, and with no ORDER BY, which of several matches
            // comes back is up to SQLite. No matching row yields null.
            if(_cursor.moveToFirst()) {
                _result = new Entry();
                _result.id = _cursor.getLong(_cursorIndexOfId);
                _result.code = _cursor.getString(_cursorIndexOfCode);
                _result.refName = _cursor.getString(_cursorIndexOfRefName);
                _result.count = _cursor.getInt(_cursorIndexOfCount);
                _result.countTarget = _cursor.getInt(_cursorIndexOfCountTarget);
                _result.extra = _cursor.getString(_cursorIndexOfExtra);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                _result.deleted = _tmp != 0;
                final Long _tmp_1;
                // getLong cannot report NULL, so the NULL case is turned into a null Long before
                // conversion.
                if (_cursor.isNull(_cursorIndexOfLastScan)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfLastScan);
                }
                _result.lastScan = Converters.fromTimestamp(_tmp_1);
                _result.projectId = _cursor.getLong(_cursorIndexOfProjectId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even if reading throws, so the
            // query must not be used after this.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Looks up one entry by id whatever its deleted flag, and returns null when no row has that
     * id.
     */
    @Override
    public Entry get(long id) {
        final String _sql = "SELECT * from entry WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
            final int _cursorIndexOfRefName = CursorUtil.getColumnIndexOrThrow(_cursor, "refName");
            final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
            final int _cursorIndexOfCountTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "countTarget");
            final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            final int _cursorIndexOfLastScan = CursorUtil.getColumnIndexOrThrow(_cursor, "lastScan");
            final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "project_id");
            final Entry _result;
            if(_cursor.moveToFirst()) {
                _result = new Entry();
                _result.id = _cursor.getLong(_cursorIndexOfId);
                _result.code = _cursor.getString(_cursorIndexOfCode);
                _result.refName = _cursor.getString(_cursorIndexOfRefName);
                _result.count = _cursor.getInt(_cursorIndexOfCount);
                _result.countTarget = _cursor.getInt(_cursorIndexOfCountTarget);
                _result.extra = _cursor.getString(_cursorIndexOfExtra);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                _result.deleted = _tmp != 0;
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfLastScan)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfLastScan);
                }
                _result.lastScan = Converters.fromTimestamp(_tmp_1);
                _result.projectId = _cursor.getLong(_cursorIndexOfProjectId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<Entry>> getAll(long projectId) {
        // Soft-deleted rows are left out. The live data queries again whenever the entry table
        // changes.
        final String _sql = "SELECT * from entry WHERE project_id = ? AND deleted = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, projectId);
        // The query is not released here, because EntryListCallable reruns it on each change to
        // the entry table and releases it in finalize. The false argument runs each refresh
        // outside a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"entry"}, false, new EntryListCallable(this, _statement));
    }

    @Override
    public void cleanUp(long projectId) {
        __db.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction begins and released after it
        // ends, even on failure, so later calls can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfCleanUp.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, projectId);
        __db.beginTransaction();
        try {
            // Deletes the project's soft-deleted rows in one statement; if there are none, nothing
            // changes and the transaction still commits.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfCleanUp.release(_stmt);
        }
    }

    // Columns missing from the cursor leave the entity's defaults untouched
    public final Entry __entityCursorConverter_ioFennovoInventoryDataModelsEntry(Cursor cursor) {
        // getColumnIndex returns -1 for an absent column, unlike getColumnIndexOrThrow in the
        // query methods, and each field below is guarded on that.
        final int _columnIndexOfId = cursor.getColumnIndex("id");
        final int _columnIndexOfCode = cursor.getColumnIndex("code");
        final int _columnIndexOfRefName = cursor.getColumnIndex("refName");
        final int _columnIndexOfCount = cursor.getColumnIndex("count");
        final int _columnIndexOfCountTarget = cursor.getColumnIndex("countTarget");
        final int _columnIndexOfExtra = cursor.getColumnIndex("extra");
        final int _columnIndexOfDeleted = cursor.getColumnIndex("deleted");
        final int _columnIndexOfLastScan = cursor.getColumnIndex("lastScan");
        final int _columnIndexOfProjectId = cursor.getColumnIndex("project_id");
        final Entry _entity;
        _entity = new Entry();
        if (_columnIndexOfId != -1) {
            final long _tmpId;
            _tmpId = cursor.getLong(_columnIndexOfId);
            _entity.id = _tmpId;
        }
        if (_columnIndexOfCode != -1) {
            final String _tmpCode;
            _tmpCode = cursor.getString(_columnIndexOfCode);
            _entity.code = _tmpCode;
        }
        if (_columnIndexOfRefName != -1) {
            final String _tmpRefName;
            _tmpRefName = cursor.getString(_columnIndexOfRefName);
            _entity.refName = _tmpRefName;
        }
        if (_columnIndexOfCount != -1) {
            final int _tmpCount;
            _tmpCount = cursor.getInt(_columnIndexOfCount);
            _entity.count = _tmpCount;
        }
        if (_columnIndexOfCountTarget != -1) {
            final int _tmpCountTarget;
            _tmpCountTarget = cursor.getInt(_columnIndexOfCountTarget);
            _entity.countTarget = _tmpCountTarget;
        }
        if (_columnIndexOfExtra != -1) {
            final String _tmpExtra;
            _tmpExtra = cursor.getString(_columnIndexOfExtra);
            _entity.extra = _tmpExtra;
        }
        if (_columnIndexOfDeleted != -1) {
            final int _tmpDeleted;
            _tmpDeleted = cursor.getInt(_columnIndexOfDeleted);
            _entity.deleted = _tmpDeleted != 0;
        }
        if (_columnIndexOfLastScan != -1) {
            final Date _tmpLastScan;
            final Long _tmp_1_lastScan;
            if (cursor.isNull(_columnIndexOfLastScan)) {
                _tmp_1_lastScan = null;
            } else {
                _tmp_1_lastScan = cursor.getLong(_columnIndexOfLastScan);
            }
            _tmpLastScan = Converters.fromTimestamp(_tmp_1_lastScan);
            _entity.lastScan = _tmpLastScan;
        }
        if (_columnIndexOfProjectId != -1) {
            final long _tmpProjectId;
            _tmpProjectId = cursor.getLong(_columnIndexOfProjectId);
            _entity.projectId = _tmpProjectId;
        }
        // A new Entry is returned even when the cursor holds none of these columns.
        return _entity;
    }
}
