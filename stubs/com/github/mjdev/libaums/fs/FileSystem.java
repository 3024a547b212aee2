/*
 * Stand-in for libaums' FileSystem (the served library needs a real disk behind the device): the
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
