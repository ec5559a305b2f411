/*
 * Keeps files in the same order as the adapter rows, so a tapped position indexes straight into
 * it. show() refills both and sets currentPath, which onBackPressed compares with startPath.
 * arg_current_path, when given, is shown first in place of startPath.
 */
package com.nbsp.materialfilepicker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.nbsp.materialfilepicker.filter.FileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the file picker library, which no registry serves. Lists the subfolders and the
 * files of a folder that pass arg_filter, opens a folder when it is tapped and returns a tapped
 * file's path as "result_file_path". Back goes up again until arg_start_path.
 */
public class FilePickerActivity extends AppCompatActivity {
    public FileFilter filter;
    public File startPath;
    public File currentPath;
    public File[] files = new File[0];
    public ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        filter = (FileFilter) intent.getSerializableExtra("arg_filter");
        startPath = (File) intent.getSerializableExtra("arg_start_path");
        File current = (File) intent.getSerializableExtra("arg_current_path");
        setTitle(intent.getStringExtra("arg_title"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(intent.getBooleanExtra("arg_closeable", true));
        }

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(files[position]));
        setContentView(list);
        show(current != null ? current : startPath);
    }

    public void show(File folder) {
        currentPath = folder;
        File[] listed = folder.listFiles(filter);
        files = listed == null ? new File[0] : listed;
        Arrays.sort(files);
        adapter.clear();
        for (File file : files) {
            adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
    }

    public void open(File file) {
        if (file.isDirectory()) {
            show(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("result_file_path", file.getPath()));
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (startPath != null && !currentPath.equals(startPath) && currentPath.getParentFile() != null) {
            show(currentPath.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
