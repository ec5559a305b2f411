package com.nbsp.materialfilepicker.filter;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Stand-in for the file picker library: accepts files whose name matches the pattern. Folders
 * pass too, unless directoriesFilter says that the pattern applies to them as well.
 */
public class PatternFilter implements FileFilter {
    public final Pattern pattern;
    public final boolean directoriesFilter;

    public PatternFilter(Pattern pattern, boolean directoriesFilter) {
        this.pattern = pattern;
        this.directoriesFilter = directoriesFilter;
    }

    @Override
    public boolean accept(File file) {
        return (file.isDirectory() && !directoriesFilter) || pattern.matcher(file.getName()).matches();
    }
}
