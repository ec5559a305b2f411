/*
 * Tests Project's entry logic against an in-memory Room database that allows main-thread queries,
 * so DAO calls return synchronously. Each test gets a fresh database and a Project with id 7 wired
 * to its EntryDao, and close drops the database afterwards. The cases cover the duplicate
 * behaviors, target counts, names from a reference map, removed codes revived in their old row,
 * the DAO's replace-on-insert and lookups, and the columns written by export. rows counts live
 * rows with raw SQL, beside the DAO's findByCode, whose boolean argument includes soft-deleted
 * rows when true.
 */
package io.fennovo.inventory.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import androidx.room.Room;

import io.fennovo.inventory.data.db.AppDatabase;
import io.fennovo.inventory.data.db.EntryDao;
import io.fennovo.inventory.data.models.Entry;
import io.fennovo.inventory.data.models.Project;
import io.fennovo.inventory.data.models.Project.Change;
import io.fennovo.inventory.data.models.Project.DuplicateBehavior;
import io.fennovo.inventory.data.reference.CsvFileReferenceMap;
import io.fennovo.inventory.data.reference.ReferenceMap;
import io.fennovo.inventory.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest {
    AppDatabase db;
    EntryDao dao;
    Project project;

    @Before
    public void open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
                .allowMainThreadQueries().build();
        dao = db.entryDao();
        project = new Project();
        project.id = 7;
        project.entryDao = dao;
    }

    @After
    public void close() {
        db.close();
    }

    int rows(String code) {
        // Raw SQL avoids the DAO and ignores project id; "deleted = 0" leaves out soft-deleted
        // rows.
        Cursor cursor = db.query("SELECT * FROM entry WHERE code = ? AND deleted = 0", new Object[]{code});
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    @Test
    public void duplicatesFollowTheProjectsBehavior() throws Exception {
        // With the default behavior, two inserts leave one row with count 2, and the second
        // recorded change is INC.
        project.insertCode("A", new Date(), null, false);
        project.insertCode("A", new Date(), null, false);
        assertEquals(1, rows("A"));
        assertEquals(2, dao.findByCode(7, "A", false).count);
        assertEquals(Change.Type.INC, project.changes.get(1).type);

        // ADD writes a separate row, so "A" now has two rows and the third change is ADD.
        project.duplicateBehavior = DuplicateBehavior.ADD;
        project.insertCode("A", new Date(), null, false);
        assertEquals(2, rows("A"));
        assertEquals(Change.Type.ADD, project.changes.get(2).type);

        // DISCARD writes nothing and records no change, so the change list stays at three.
        project.duplicateBehavior = DuplicateBehavior.DISCARD;
        project.insertCode("A", new Date(), null, false);
        assertEquals(2, rows("A"));
        assertEquals(3, project.changes.size());

        // ERROR and WARN both throw DuplicateException carrying the behavior, and neither writes a
        // row.
        for (DuplicateBehavior behavior : new DuplicateBehavior[]{DuplicateBehavior.ERROR, DuplicateBehavior.WARN}) {
            project.duplicateBehavior = behavior;
            Project.DuplicateException e = assertThrows(Project.DuplicateException.class,
                    () -> project.insertCode("A", new Date(), null, false));
            assertEquals(behavior, e.duplicateBehavior);
            assertEquals(2, rows("A"));
        }
    }

    @Test
    public void countStopsAtTheTarget() throws Exception {
        // The entry starts at count 1 with target 2, so one insert brings it to 2.
        Entry entry = new Entry("B", null, 1, 2, null, null);
        project.saveEntry(entry);
        project.insertCode("B", new Date(), null, false);
        assertEquals(2, dao.get(entry.id).count);

        // A further insert throws with target 2, and incrementCount on the stored entry throws
        // too. The count stays 2, and only the single increment is recorded, because saveEntry
        // added no change.
        Project.TargetCountException e = assertThrows(Project.TargetCountException.class,
                () -> project.insertCode("B", new Date(), null, false));
        assertEquals(2, e.targetCount);
        Entry stored = dao.get(entry.id);
        assertThrows(Project.TargetCountException.class, () -> project.incrementCount(stored));
        assertEquals(2, dao.get(entry.id).count);
        assertEquals(1, project.changes.size());
    }

    @Test
    public void namesComeFromTheReference() throws Exception {
        HashMap<String, String> names = new HashMap<>();
        names.put("C", "Chair");
        // An anonymous map backed by the HashMap; getReferenceOrThrow throws for any code that is
        // not a key.
        project.referenceMap = new ReferenceMap(null) {
            public void load() {
            }

            public HashMap<String, String> getFullMap() {
                return names;
            }

            public String getReferenceOrThrow(String ref) throws ReferenceNotFoundException {
                if (!names.containsKey(ref)) {
                    throw new ReferenceNotFoundException();
                }
                return names.get(ref);
            }
        };
        project.insertCode("C", new Date(), null, false);
        assertEquals("Chair", dao.findByCode(7, "C", false).refName);

        // Without throwOnNullReference, an unknown code is stored with a null name.
        project.insertCode("D", new Date(), null, false);
        assertNull(dao.findByCode(7, "D", false).refName);

        // With it, the unknown code "E" throws and nothing is stored. Passing true as the last
        // argument then inserts it anyway, without a name, as one row.
        project.throwOnNullReference = true;
        assertThrows(ReferenceMap.ReferenceNotFoundException.class,
                () -> project.insertCode("E", new Date(), null, false));
        assertNull(dao.findByCode(7, "E", false));
        project.insertCode("E", new Date(), null, true);
        assertNull(dao.findByCode(7, "E", false).refName);
        assertEquals(1, rows("E"));
    }

    @Test
    public void aRemovedCodeComesBackInItsOwnRow() throws Exception {
        // Two inserts give count 2 with extra "x"; removeCode soft-deletes, so a lookup that
        // excludes deleted rows returns null.
        project.insertCode("F", new Date(), "x", false);
        project.insertCode("F", new Date(), "x", false);
        Entry entry = dao.findByCode(7, "F", false);
        project.removeCode(entry);
        assertNull(dao.findByCode(7, "F", false));

        // Inserting again revives the same row id with count reset to 1 and the new extra "y". The
        // change list gets REMOVE and then an ADD that carries that id, so there is something to
        // undo.
        project.insertCode("F", new Date(), "y", false);
        Entry revived = dao.findByCode(7, "F", false);
        assertEquals(entry.id, revived.id);
        assertEquals(1, revived.count);
        assertEquals("y", revived.extra);
        assertEquals(4, project.changes.size());
        assertEquals(Change.Type.REMOVE, project.changes.get(2).type);
        assertEquals(Change.Type.ADD, project.changes.get(3).type);
        assertEquals(entry.id, project.changes.get(3).id);
        assertTrue(project.hasUndoChanges());
    }

    @Test
    public void entryDaoInsertsReplacesAndFinds() {
        Entry entry = new Entry("G", "Glass", 3, null, null);
        entry.projectId = 7;
        // insert returns the new row id, and a fresh entry has no lastScan.
        long id = dao.insert(entry);
        assertTrue(id > 0);
        assertNull(dao.get(id).lastScan);
        assertEquals(7, dao.get(id).projectId);
        assertNull(dao.get(id + 1));

        // Inserting with an existing id replaces the row and returns the same id. The deleted row
        // is then found only with true, and never under project 8.
        entry.id = id;
        entry.count = 5;
        entry.deleted = true;
        entry.lastScan = new Date(1000);
        assertEquals(id, dao.insert(entry));
        assertEquals(5, dao.get(id).count);
        assertEquals(new Date(1000), dao.get(id).lastScan);
        assertNull(dao.findByCode(7, "G", false));
        assertEquals(id, dao.findByCode(7, "G", true).id);
        assertNull(dao.findByCode(8, "G", true));
        // The name "Glass" set in the constructor survives the replace.
        assertFalse(dao.findByCode(7, "G", true).refName == null);
    }

    @Test
    public void exportColumnsFollowTheProjectsSettings() throws Exception {
        // The quote in the code tests CSV escaping. Removed "B" is left out, so the output is one
        // quoted line without a header: the code with its quote doubled, then the count "1".
        project.insertCode("A\"1", new Date(0), "x", false);
        project.insertCode("B", new Date(0), null, false);
        project.removeCode(dao.findByCode(7, "B", false));
        File out = File.createTempFile("export", ".csv");
        project.export(out, ',', "id");
        assertEquals("\"A\"\"1\",\"1\"\n", new String(Files.readAllBytes(out.toPath())));

        // With the reference map set, ADD, extra and timestamps, the count column is dropped. An
        // empty field follows the code, then the extra "x" and Date(0) formatted by
        // Utils.getDateFormat.
        project.referenceMap = new CsvFileReferenceMap("/none.csv");
        project.duplicateBehavior = DuplicateBehavior.ADD;
        project.hasExtra = true;
        project.recordTimestamp = true;
        project.export(out, ';', "id");
        assertEquals("\"A\"\"1\";;\"x\";\"" + Utils.getDateFormat().format(new Date(0)) + "\"\n",
                new String(Files.readAllBytes(out.toPath())));
    }
}
