package ashy.earl.magicshell.module;

import android.os.ParcelFileDescriptor;
import ashy.earl.magicshell.module.RemoteFile;

/** A java.io.File living in another process. */
interface IRemoteFile {
    String getCanonicalPath();
    boolean canExecute();
    boolean canRead();
    boolean canWrite();
    boolean delete();
    boolean exists();
    RemoteFile getParentFile();
    boolean isDirectory();
    boolean isFile();
    long lastModified();
    boolean setLastModified(long time);
    boolean setWritable(boolean writable, boolean ownerOnly);
    boolean setExecutable(boolean executable, boolean ownerOnly);
    boolean setReadable(boolean readable, boolean ownerOnly);
    long length();
    String[] list();
    RemoteFile[] listFiles();
    boolean mkdir();
    boolean mkdirs();
    boolean createNewFile();
    boolean renameTo(String path);
    long getTotalSpace();
    long getUsableSpace();
    long getFreeSpace();
    ParcelFileDescriptor open(int mode);
}
