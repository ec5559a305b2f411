package com.nbsp.materialfilepicker.filter;

import java.io.File;

/**
 * Stand-in for the file picker library: leaves hidden files and folders out.
 */
public class HiddenFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return !file.isHidden();
    }
}
