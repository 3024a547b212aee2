/*
 * Stand-in for libaums' UsbFile (the served library needs a real disk behind the device): a file
 * or directory in the folder that stands for the partition, changed for real.
 */
package com.github.mjdev.libaums.fs;

import java.io.File;
import java.io.IOException;

public class UsbFile {

    final File mFile;

    UsbFile(File file) {
        mFile = file;
    }

    public String getName() {
        return mFile.getName();
    }

    public UsbFile[] listFiles() throws IOException {
        File[] files = mFile.listFiles();
        if (files == null) {
            throw new IOException("not a directory: " + mFile);
        }
        UsbFile[] result = new UsbFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new UsbFile(files[i]);
        }
        return result;
    }

    /** Creates an empty file in this directory; an existing entry of that name is an error. */
    public UsbFile createFile(String name) throws IOException {
        if (!mFile.isDirectory()) {
            throw new IOException("not a directory: " + mFile);
        }
        File file = new File(mFile, name);
        if (!file.createNewFile()) {
            throw new IOException("Item already exists: " + file);
        }
        return new UsbFile(file);
    }

    public void delete() throws IOException {
        if (!mFile.delete()) {
            throw new IOException("could not delete " + mFile);
        }
    }
}
