/*
 * Stand-in for libaums' FileSystem (no registry serves the library under this package): the
 * partition's file system is a folder on this machine.
 */
package com.github.mjdev.libaums.fs;

import java.io.File;

public class FileSystem {

    private final UsbFile mRoot;

    public FileSystem(File root) {
        mRoot = new UsbFile(root);
    }

    public UsbFile getRootDirectory() {
        return mRoot;
    }
}
