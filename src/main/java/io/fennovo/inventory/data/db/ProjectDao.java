/*
 * Declares three Project queries: insert returns the new row id, getAll emits every project sorted
 * by name and refreshes on change, and get returns one project by id.
 */
package io.fennovo.inventory.data.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import io.fennovo.inventory.data.models.Project;

import java.util.List;

/**
 * Stores the projects; Room generates the implementation. Entries are EntryDao's.
 */
@Dao
public interface ProjectDao {
    @Insert
    long insert(Project project);

    @Query("SELECT * FROM Project ORDER BY name")
    LiveData<List<Project>> getAll();

    @Query("SELECT * FROM Project WHERE id = :id")
    Project get(long id);
}
