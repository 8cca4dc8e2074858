/*
 * Wraps one File for the file browser and answers the folder test, the name and the path straight
 * from it.
 */
package com.evvelio.korgm1eng;

import java.io.File;

/**
 * One row of the file browser. Its string form is the bare name, because the clipboard carries a
 * selection as the list's string form and paste() reads the names back out of it.
 */
public class FileItem {
    public final File file;

    public FileItem(File file) {
        this.file = file;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath();
    }

    /**
     * ArrayAdapter draws each row from this, so a row reads "a.syx", not the full path.
     */
    @Override
    public String toString() {
        return getName();
    }
}
