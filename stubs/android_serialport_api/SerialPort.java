/*
 * Stand-in for android_serialport_api.SerialPort: no registry serves that library, and its native
 * part (libserial_port.so) is absent here. This one opens the device from Java through one
 * read-write descriptor shared by both streams, so a FIFO echoes what is written, like a
 * looped-back port. On a character device (a terminal), stty first sets the speed and raw mode;
 * a FIFO or plain file is opened as it is.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

public class SerialPort {

    private static final int S_IFMT = 0170000;
    private static final int S_IFCHR = 0020000;

    private RandomAccessFile mFile;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    /**
     * Unlike the library, which runs su to chmod the device to 666 when it cannot read or write
     * it, this stub throws SecurityException at once. The library also ORs flags into its native
     * open call, while this stub ignores flags.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // checked first, as "rw" would create a missing file
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("cannot read/write " + device);
        }
        int mode = (Integer) Files.getAttribute(device.toPath(), "unix:mode");
        if ((mode & S_IFMT) == S_IFCHR) {
            // fails for a device that is not a terminal, or for a speed stty refuses
            stty(device, baudrate);
        }
        mFile = new RandomAccessFile(device, "rw");
        FileDescriptor fd = mFile.getFD();
        mFileInputStream = new FileInputStream(fd);
        mFileOutputStream = new FileOutputStream(fd);
    }

    private static void stty(File device, int baudrate) throws IOException {
        Process p = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate),
                "raw", "-echo").redirectErrorStream(true).start();
        try {
            String out = new String(p.getInputStream().readAllBytes()).trim();
            if (p.waitFor() != 0) {
                throw new IOException("cannot set up " + device + ": " + out);
            }
        } catch (InterruptedException e) {
            p.destroy();
            throw new IOException(e);
        }
    }

    /**
     * Reads return the bytes that have arrived, or 0 when none have, as a raw port with no
     * minimum count does, so a caller polling a silent port is never blocked.
     */
    public InputStream getInputStream() {
        return new FilterInputStream(mFileInputStream) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = Math.min(in.available(), len);
                return n > 0 ? in.read(b, off, n) : 0;
            }
        };
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
