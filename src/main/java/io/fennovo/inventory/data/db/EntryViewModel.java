package io.fennovo.inventory.data.db;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import java.util.concurrent.Executors;

public class EntryViewModel extends AndroidViewModel {

  public EntryDao entryDao;

  public EntryViewModel(Application application) {
    super(application);

    // Uses the Application passed in, so the view model keeps no Activity reference.
    entryDao = AppDatabase.getDatabase(application).entryDao();
    Executors.newSingleThreadExecutor();
  }

}
