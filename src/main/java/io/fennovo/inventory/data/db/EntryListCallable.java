/*
 * Turns the live entry query into a List of Entry each time it is called, so the observer set up
 * in EntryDao_Impl.getAll gets a fresh list after every change to the entry table. It runs its
 * stored query against the DAO's database, maps each row column by column, and closes the cursor
 * on every call, while the query itself stays alive for reuse until the callable is finalized.
 */
package io.fennovo.inventory.data.db;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import io.fennovo.inventory.data.models.Entry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class EntryListCallable implements Callable {
    public final EntryDao_Impl dao;
    /**
     * Bound once by getAll with the project id, reused by every call, and released only in
     * finalize.
     */
    public final RoomSQLiteQuery statement;

    public EntryListCallable(EntryDao_Impl dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    public Object call() throws Exception {
        final Cursor _cursor = DBUtil.query(dao.__db, statement, false, null);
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
            // The list is sized from the row count up front; with no rows the result is an empty
            // list, never null.
            final List<Entry> _result = new ArrayList<Entry>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits every row in query
            // order.
            while(_cursor.moveToNext()) {
                final Entry _item;
                _item = new Entry();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.code = _cursor.getString(_cursorIndexOfCode);
                _item.refName = _cursor.getString(_cursorIndexOfRefName);
                _item.count = _cursor.getInt(_cursorIndexOfCount);
                _item.countTarget = _cursor.getInt(_cursorIndexOfCountTarget);
                _item.extra = _cursor.getString(_cursorIndexOfExtra);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                _item.deleted = _tmp != 0;
                final Long _tmp_1;
                // A NULL lastScan is kept as a null Long instead of being read with getLong.
                if (_cursor.isNull(_cursorIndexOfLastScan)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfLastScan);
                }
                _item.lastScan = Converters.fromTimestamp(_tmp_1);
                _item.projectId = _cursor.getLong(_cursorIndexOfProjectId);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Only the cursor is closed here, since releasing the statement would break the next
            // call.
            _cursor.close();
        }
    }

    // The query is reused on every call, so it is released only once this callable is collected
    @Override
    public void finalize() {
        statement.release();
    }
}
