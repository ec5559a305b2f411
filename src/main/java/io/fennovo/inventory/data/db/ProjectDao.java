package io.fennovo.inventory.data.db;

import androidx.room.Dao;

/**
 * Declares no queries yet; Room still generates an implementation for it.
 */
@Dao
public interface ProjectDao {
}
