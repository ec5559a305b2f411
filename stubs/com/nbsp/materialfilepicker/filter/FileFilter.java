package com.nbsp.materialfilepicker.filter;

import java.io.Serializable;

/**
 * Stand-in for the file picker library, which no registry serves: a file filter that travels in
 * the picker's intent.
 */
public interface FileFilter extends java.io.FileFilter, Serializable {
}
