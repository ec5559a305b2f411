package io.fennovo.inventory.data.db;

import androidx.lifecycle.LiveData;

import io.fennovo.inventory.data.models.Entry;

import java.util.List;

/**
 * Entries of the projects; implemented by the hand-written EntryDao_Impl.
 */
public interface EntryDao {
    long insert(Entry entry);

    Entry findByCode(long projectId, String code, boolean deleted);

    Entry get(long id);

    LiveData<List<Entry>> getAll(long projectId);

    void cleanUp(long projectId);
}
