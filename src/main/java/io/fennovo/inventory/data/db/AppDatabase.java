/*
 * A Room database with one table for entries and one for projects, with Date fields stored through
 * Converters. Projects use the DAO that Room generates, while entries use the hand-written
 * EntryDao_Impl bound to this database. getDatabase opens one shared instance on first use.
 */
package io.fennovo.inventory.data.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import io.fennovo.inventory.data.models.Entry;
import io.fennovo.inventory.data.models.Project;

/**
 * The version is 1 and no schema is exported, so a changed entity needs a higher version and a
 * migration before an existing database will open.
 */
@Database(entities = {Entry.class, Project.class}, version = 1, exportSchema = false)
@TypeConverters({Converters.class})
public abstract class AppDatabase extends RoomDatabase {

    public static AppDatabase INSTANCE;

    public abstract ProjectDao projectDao();

    public EntryDao entryDao() {
        // Each call builds a new EntryDao_Impl on this database instead of returning a cached one.
        return new EntryDao_Impl(this);
    }

    /**
     * One database for the whole app, opened on first use.
     */
    public static synchronized AppDatabase getDatabase(Context context) {
        // Because the method is synchronized, two threads cannot both see null here and build two
        // databases.
        if (INSTANCE == null) {
            // The application context keeps the shared instance from holding on to an activity.
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "inventory")
                    .build();
        }
        return INSTANCE;
    }
}
