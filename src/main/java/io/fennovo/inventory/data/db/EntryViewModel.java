/*
 * Gives the UI layer an EntryDao from the app database and one single-threaded executor, so
 * submitted database work runs off the main thread one task at a time, in order.
 */
package io.fennovo.inventory.data.db;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EntryViewModel extends AndroidViewModel {

  public EntryDao entryDao;
  public ExecutorService executor;

  public EntryViewModel(Application application) {
    super(application);

    entryDao = AppDatabase.getDatabase(application).entryDao();
    executor = Executors.newSingleThreadExecutor();
  }

}
