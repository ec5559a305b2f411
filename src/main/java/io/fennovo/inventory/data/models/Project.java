/*
 * Room entity for an inventory project that holds its scan settings and records scans into its
 * entries. insertCode checks for an existing row, then adds, counts or throws according to
 * duplicateBehavior; new rows get their name through getReference from referenceMap. Every write
 * goes through entryDao and appends a Change, so entryDao must be set first. export writes the
 * non-deleted entries to a CSV file, with columns chosen by the same settings.
 */
package io.fennovo.inventory.data.models;

import android.database.Cursor;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.opencsv.CSVWriter;
import com.opencsv.ICSVWriter;

import io.fennovo.inventory.data.db.EntryDao;
import io.fennovo.inventory.data.db.EntryDao_Impl;
import io.fennovo.inventory.data.reference.EmptyReferenceMap;
import io.fennovo.inventory.data.reference.ReferenceMap;
import io.fennovo.inventory.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Entity
public class Project {

    /**
     * Set to the scan date by saveEntry and by COUNT-mode increments; decrementCount,
     * incrementCount and removeCode leave it unchanged.
     */
    public Date lastChange;

    // what to do when a scanned code is already present
    public enum DuplicateBehavior {
        ADD(0x00),
        DISCARD(0x01),
        ERROR(0x02),
        WARN(0x03),
        COUNT(0x04);

        public int code;
        DuplicateBehavior(int code) {
            this.code = code;
        }
    }

    public static class Change {

        public enum Type {ADD, INC, DEC, REMOVE}

        public Change(Type type, long id) {
            this.type = type;
            this.id = id;
        }

        public Type type;
        public long id;
    }

    @PrimaryKey(autoGenerate = true)
    public long id;

    public String name;

    /**
     * When true, an unknown code makes getReference throw, unless the caller passes forceCheck.
     */
    public boolean throwOnNullReference = false;
    public boolean recordTimestamp = false;
    public boolean hasExtra = false;

    @Ignore
    public int itemCount = -1;

    /**
     * Not a column, so a Project loaded from the database starts in COUNT mode until this is set.
     */
    @Ignore
    public DuplicateBehavior duplicateBehavior = DuplicateBehavior.COUNT;

    @Ignore
    public ReferenceMap referenceMap = new EmptyReferenceMap();

    @Ignore
    public ReferenceMap extrasMap;

    /**
     * Appended by each mutating method below in call order; nothing here removes items, so the
     * list grows for as long as this object lives.
     */
    @Ignore
    public ArrayList<Change> changes = new ArrayList<>();

    /**
     * Not stored; it must be set before any insert, count, remove or export call, since each uses
     * it without a null check.
     */
    @Ignore
    public EntryDao entryDao;

    public boolean hasUndoChanges() {
        return changes.size() > 0;
    }

    public void saveEntry(Entry entry) {
        lastChange = entry.lastScan;
        entry.projectId = id;
        // Keeps the returned row id so the Change recorded after saving points at this row.
        entry.id = entryDao.insert(entry);
    }

    public final void insertAsNew(String ref, Date date, String extra,
                             boolean forceCheck) throws ReferenceMap.ReferenceNotFoundException {
        // Looks up with the flag true, unlike the duplicate check in insertCode, which passes
        // false; a found row is reset to count 1 and undeleted instead of inserting a second row.
        Entry entry = entryDao.findByCode(id, ref, true);
        if(entry == null) {
            // totally new entry, add a new
            entry = new Entry(ref, getReference(ref, forceCheck), 1, extra, date);
        } else {
            // maybe deleted, not removed
            entry.refName = getReference(ref, forceCheck);
            entry.extra = extra;
            entry.count = 1;
            entry.deleted = false;
            entry.lastScan = date;
        }
        saveEntry(entry);
        changes.add(new Change(Change.Type.ADD, entry.id));
    }

    public void insertCode(String ref, Date date, String extra,
                           boolean forceCheck)
            throws ReferenceMap.ReferenceNotFoundException, DuplicateException, TargetCountException {
        // check whether the code is already present
        boolean isDuplicate = entryDao.findByCode(id, ref, false) != null;
        // DISCARD matches no branch below, so under it a duplicate is dropped with no write,
        // change or error.
        if (isDuplicate) {
            // handle dupe behavior
            if (duplicateBehavior == DuplicateBehavior.ADD) {
                // add anyway
                insertAsNew(ref, date, extra, forceCheck);
            } else if (duplicateBehavior == DuplicateBehavior.ERROR) {
                throw new DuplicateException(ref, DuplicateBehavior.ERROR);
            } else if (duplicateBehavior == DuplicateBehavior.WARN) {
                throw new DuplicateException(ref, DuplicateBehavior.WARN);
            } else if (duplicateBehavior == DuplicateBehavior.COUNT) {
                Entry entry = entryDao.findByCode(id, ref, false);
                // With countTarget 3 and count 3, the check 4 > 3 throws and nothing is written;
                // with count 2 the entry becomes 3.
                if (entry.countTarget != -1 && entry.count + 1 > entry.countTarget)
                    throw new TargetCountException(ref, entry.countTarget);
                entry.count++;
                entry.lastScan = date;
                lastChange = date;
                // Writes the entry back under its existing id; the INC change lets the increment
                // be undone.
                entryDao.insert(entry);
                changes.add(new Change(Change.Type.INC, entry.id));
            }
        } else {
            // code is not contained, just add a new entry
            insertAsNew(ref, date, extra, forceCheck);
        }
    }

    public String getReference(String ref, boolean forceCheck)
            throws ReferenceMap.ReferenceNotFoundException {
        String refRes = "";
        try {
            refRes = referenceMap.getReferenceOrThrow(ref);
        } catch (ReferenceMap.ReferenceNotFoundException e) {
            if(throwOnNullReference && !forceCheck) {
                throw e;
            }
            // A miss yields null rather than throwing when throwOnNullReference is off or
            // forceCheck is set.
            refRes = null;
        }
        return refRes;
    }

    public void removeCode(Entry entry) {
        // Soft delete: the row is kept with deleted set, so export skips it and insertAsNew can
        // revive it.
        entry.deleted = true;
        entryDao.insert(entry);
        changes.add(new Change(Change.Type.REMOVE, entry.id));
    }

    public static class TargetCountException extends Exception {

        public int targetCount;

        public TargetCountException(String code, int count) {
            targetCount = count;
        }
    }

    public static class DuplicateException extends Exception {

        public DuplicateBehavior duplicateBehavior;

        public DuplicateException(String code, DuplicateBehavior behavior) {
            duplicateBehavior = behavior;
        }
    }

    public void decrementCount(Entry entry) {
        entry.count--;
        // Clamps at zero, so decrementing a count of 0 still writes and records a DEC change.
        if (entry.count < 0) {
            entry.count = 0;
        }
        entryDao.insert(entry);
        changes.add(new Change(Change.Type.DEC, entry.id));
    }

    public void incrementCount(Entry entry) throws TargetCountException {
        if (entry.countTarget != -1 && entry.count + 1 > entry.countTarget)
            throw new TargetCountException(entry.code, entry.countTarget);

        entry.count++;
        entryDao.insert(entry);
        changes.add(new Change(Change.Type.INC, entry.id));
    }

    public void export(File out, char cellSeparator, String sort) throws IOException {
        FileWriter writer = new FileWriter(out);
        // Quote and escape character are both the double quote and lines end with \n; writeNext
        // with true below quotes every field.
        ICSVWriter csvWriter = new CSVWriter(writer, cellSeparator, '"', '"', "\n");

        // get entry list
        SimpleSQLiteQuery query = new SimpleSQLiteQuery("SELECT * from entry WHERE project_id = "
                + id + " AND deleted = 0 ORDER BY " + sort);
        // Casts to the implementation class to run a raw query on its database and reuse its
        // cursor converter; this only works when entryDao is that class.
        EntryDao_Impl entryDaoImpl = (EntryDao_Impl) entryDao;
        entryDaoImpl.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(entryDaoImpl.__db, query, false, null);
        List<Entry> entries;
        try {
            entries = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                entries.add(entryDaoImpl.__entityCursorConverter_ioFennovoInventoryDataModelsEntry(cursor));
            }
        } finally {
            // The cursor is closed before any writing starts, so all matching rows are held in
            // memory.
            cursor.close();
        }

        // prepare data format
        boolean isRefReference = !(referenceMap instanceof EmptyReferenceMap);
        boolean isCount = duplicateBehavior == Project.DuplicateBehavior.COUNT;
        DateFormat formatter = Utils.getDateFormat();

        for (Entry entry : entries) {
            ArrayList<String> columns = new ArrayList<>();

            // code number
            columns.add(entry.code);

            // reference name
            if (isRefReference) {
                columns.add(entry.refName);
            }

            // quantity
            if (isCount) {
                columns.add(String.valueOf(entry.count));
            }

            // extra, if has
            if (hasExtra) {
                columns.add(entry.extra);
            }

            // add timestamp, if exists
            if (recordTimestamp) {
                columns.add(formatter.format(entry.lastScan));
            }

            csvWriter.writeNext(columns.toArray(new String[0]), true);
        }

        // Closing the CSV writer also closes the underlying FileWriter.
        csvWriter.close();
    }
}
