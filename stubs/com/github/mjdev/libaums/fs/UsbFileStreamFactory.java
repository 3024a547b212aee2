/*
 * Stand-in for libaums' UsbFileStreamFactory (the served library needs a real disk behind the
 * device): the stream writes the file in the folder that stands for the partition.
 */
package com.github.mjdev.libaums.fs;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class UsbFileStreamFactory {

    public static OutputStream createBufferedOutputStream(UsbFile file, FileSystem fs)
            throws FileNotFoundException {
        // This ignores fs, whose chunk size libaums uses as the buffer size.
        return new BufferedOutputStream(new FileOutputStream(file.mFile));
    }
}
