package com.nbsp.materialfilepicker.filter;

import java.io.File;
import java.util.ArrayList;

/**
 * Stand-in for the file picker library: accepts a file only when every filter accepts it.
 */
public class CompositeFilter implements FileFilter {
    public final ArrayList<FileFilter> filters;

    public CompositeFilter(ArrayList<FileFilter> filters) {
        this.filters = filters;
    }

    @Override
    public boolean accept(File file) {
        for (FileFilter filter : filters) {
            if (!filter.accept(file)) {
                return false;
            }
        }
        return true;
    }
}
