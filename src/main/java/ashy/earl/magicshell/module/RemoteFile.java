package ashy.earl.magicshell.module;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import ashy.earl.common.safeparcel.SafeParcelReader;
import ashy.earl.common.safeparcel.SafeParcelWriter;
import ashy.earl.common.safeparcel.SafeParcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * RemoteFile is a (file, process) pair.
 */
public class RemoteFile implements SafeParcelable {
    /**
     * Indicate file open mode.
     * @hide
     */
    @IntDef(value = {
            ParcelFileDescriptor.MODE_APPEND,
            ParcelFileDescriptor.MODE_CREATE,
            ParcelFileDescriptor.MODE_READ_ONLY,
            ParcelFileDescriptor.MODE_READ_WRITE,
            ParcelFileDescriptor.MODE_WORLD_READABLE,
            ParcelFileDescriptor.MODE_WORLD_WRITEABLE,
            ParcelFileDescriptor.MODE_WRITE_ONLY,
            ParcelFileDescriptor.MODE_TRUNCATE,
    }, flag = true)
    @Retention(RetentionPolicy.SOURCE)
    public @interface FileMode {}

    /**
     * Convert file mode to string.
     * @param mode the int constant.
     * @return a string representation.
     */
    public static String fileModeToString(@FileMode int mode) {
        // Any negative mode is reported as unknown instead of being decoded flag by flag.
        if (mode < 0) {
            return "unknow-" + mode;
        }
        final StringBuilder builder = new StringBuilder();
        if ((mode & ParcelFileDescriptor.MODE_APPEND) != 0) {
            builder.append("append, ");
        }
        if ((mode & ParcelFileDescriptor.MODE_CREATE) != 0) {
            builder.append("create, ");
        }
        // MODE_READ_WRITE is compared on all of its bits, so a mode carrying only part of them
        // falls through to the separate read-only and write-only checks.
        if ((mode & ParcelFileDescriptor.MODE_READ_WRITE) == ParcelFileDescriptor.MODE_READ_WRITE) {
            builder.append("read-write, ");
        } else {
            if ((mode & ParcelFileDescriptor.MODE_READ_ONLY) != 0) {
                builder.append("read-only, ");
            }
            if ((mode & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0) {
                builder.append("write-only, ");
            }
        }
        if ((mode & ParcelFileDescriptor.MODE_TRUNCATE) != 0) {
            builder.append("truncate, ");
        }
        if ((mode & ParcelFileDescriptor.MODE_WORLD_READABLE) != 0) {
            builder.append("world-readable, ");
        }
        if ((mode & ParcelFileDescriptor.MODE_WORLD_WRITEABLE) != 0) {
            builder.append("world-writeable, ");
        }
        // When no flag bit is set, as with mode 0, the result is the empty string.
        if (builder.length() > 0) {
            builder.delete(builder.length() - 2, builder.length());
        }
        return builder.toString();
    }

    /**
     * Special listener to open a file.
     */
    public interface FileInterface {
        /**
         * Prepare a file with a mode.
         * @param path the file path.
         * @param mode open mode.
         * @return if valid, a new descriptor, else null.
         * @throws RemoteException when the invoker die.
         */
        ParcelFileDescriptor open(String path, @FileMode int mode) throws RemoteException;
    }
    /**
     * One opener is shared by every stub in this process. Calling setFileInterface replaces it for
     * all later open() calls.
     */
    private static FileInterface sFileInterface;

    /**
     * Set the interface used to open local files.
     *
     * @param fileInterface The instance.
     */
    public static void setFileInterface(@NonNull FileInterface fileInterface) {
        sFileInterface = fileInterface;
    }

    private static final class RemoteFileStub extends IRemoteFile.Stub {
        private final File mFile;
        private RemoteFileStub(File file) {
            mFile = file;
        }
        @Override
        public String getCanonicalPath() throws RemoteException {
            try {
                return mFile.getCanonicalPath();
            } catch (IOException e) {
                // The IOException is rethrown as SecurityException because a binder call can carry
                // that exception type back to the caller. The client side turns it back into
                // IOException.
                throw new SecurityException(e.getMessage());
            }
        }
        @Override
        public boolean canExecute() throws RemoteException {
            return mFile.canExecute();
        }
        @Override
        public boolean canRead() throws RemoteException {
            return mFile.canRead();
        }
        @Override
        public boolean canWrite() throws RemoteException {
            return mFile.canWrite();
        }
        @Override
        public boolean delete() throws RemoteException {
            return mFile.delete();
        }
        @Override
        public boolean exists() throws RemoteException {
            return mFile.exists();
        }
        @Override
        public RemoteFile getParentFile() throws RemoteException {
            // The parent is wrapped as a new local RemoteFile with its own stub. The result is
            // null when the path has no parent.
            return mFile.getParentFile() == null ? null : new RemoteFile(mFile.getParentFile());
        }
        @Override
        public boolean isDirectory() throws RemoteException {
            return mFile.isDirectory();
        }
        @Override
        public boolean isFile() throws RemoteException {
            return mFile.isFile();
        }
        @Override
        public long lastModified() throws RemoteException {
            return mFile.lastModified();
        }
        @Override
        public boolean setLastModified(long time) throws RemoteException {
            return mFile.setLastModified(time);
        }
        @Override
        public boolean setWritable(boolean writable, boolean ownerOnly) throws RemoteException {
            return mFile.setWritable(writable, ownerOnly);
        }
        @Override
        public boolean setExecutable(boolean executable, boolean ownerOnly) throws RemoteException {
            return mFile.setExecutable(executable, ownerOnly);
        }
        @Override
        public boolean setReadable(boolean readable, boolean ownerOnly) throws RemoteException {
            return mFile.setReadable(readable, ownerOnly);
        }
        @Override
        public long length() throws RemoteException {
            return mFile.length();
        }
        @Override
        public String[] list() throws RemoteException {
            return mFile.list();
        }
        @Override
        public RemoteFile[] listFiles() throws RemoteException {
            final File[] files = mFile.listFiles();
            // A failed listing (null) and an empty directory both return null, so callers cannot
            // tell them apart.
            if (files == null || files.length == 0) {
                return null;
            }
            final RemoteFile[] remoteFiles = new RemoteFile[files.length];
            for (int count = 0; count < files.length; count++) {
                remoteFiles[count] = new RemoteFile(files[count]);
            }
            return remoteFiles;
        }
        @Override
        public boolean mkdir() throws RemoteException {
            return mFile.mkdir();
        }
        @Override
        public boolean mkdirs() throws RemoteException {
            return mFile.mkdirs();
        }
        @Override
        public boolean createNewFile() throws RemoteException {
            try {
                return mFile.createNewFile();
            } catch (IOException e) {
                throw new SecurityException(e.getMessage());
            }
        }
        @Override
        public boolean renameTo(String path) throws RemoteException {
            return mFile.renameTo(new File(path));
        }
        @Override
        public long getTotalSpace() throws RemoteException {
            return mFile.getTotalSpace();
        }
        @Override
        public long getUsableSpace() throws RemoteException {
            return mFile.getUsableSpace();
        }
        @Override
        public long getFreeSpace() throws RemoteException {
            return mFile.getFreeSpace();
        }
        @Override
        public ParcelFileDescriptor open(@FileMode int mode) throws RemoteException {
            // If no FileInterface was set, this lazily installs a default that opens the path
            // directly in this process. FileNotFoundException becomes SecurityException so that
            // the client's open() can turn it back into FileNotFoundException.
            if (sFileInterface == null) {
                sFileInterface = new FileInterface() {
                    @Override
                    public ParcelFileDescriptor open(String path, int mode) throws RemoteException {
                        try {
                            return ParcelFileDescriptor.open(new File(path), mode);
                        } catch (FileNotFoundException e) {
                            throw new SecurityException(e.getMessage());
                        }
                    }
                };
            }
            return sFileInterface.open(mFile.getPath(), mode);
        }
    }

    private static final String ERROR_REMOTE_GONE = "Remote process gone, you " +
            "may need refetch this file!";
    /**
     * A locally constructed instance owns mStub and calls it through mRemoteFile. One read from a
     * parcel, or derived from one, has only mRemoteFile. writeToParcel sends mRemoteFile's binder.
     */
    private final IRemoteFile mRemoteFile;
    private final String mPath;
    private final IRemoteFile.Stub mStub;

    /**
     * Create a new instance with a local file.
     * @param localFile the local file.
     */
    private RemoteFile(File localFile) {
        mPath = localFile.getPath();
        mStub = new RemoteFileStub(localFile);
        mRemoteFile = mStub;
    }

    /**
     * Create a new RemoteFile instance.
     *
     * @param remote A stub in client process.
     * @param path Target file path.
     */
    private RemoteFile(IRemoteFile remote, String path) {
        // The binder stays bound to the file it was created for. The path given here only feeds
        // the string-based methods, such as getName, getParent and toURI.
        mRemoteFile = remote;
        mPath = path;
        mStub = null;
    }
    /**
     * Create a new RemoteFile instance.
     *
     * @param parent
     *                  The containing directory of the RemoteFile.
     *
     * @param child
     *                  The filename of the RemoteFile.
     */
    public RemoteFile(File parent, String child) {
        this(new File(parent, child));
    }

    /**
     * Create a new RemoteFile instance.
     *
     * @param path
     *                  The absolute path or relative path name of the RemoteFile.
     */
    public RemoteFile(String path) {
        this(new File(path));
    }

    /**
     * Create a new RemoteFile instance.
     *
     * @param parent
     *                  The containing directory of the RemoteFile.
     *
     * @param child
     *                  The filename of the RemoteFile.
     */
    public RemoteFile(String parent, String child) {
        this(new File(parent, child));
    }

    /**
     * Create a new RemoteFile instance.
     *
     * @param uri
     *                  The file URI of the RemoteFile.
     */
    public RemoteFile(URI uri) {
        this(new File(uri));
    }


    /**
     * Determine whether this RemoteFile object can be executed or not.
     * @return true if can be executed.
     */
    public boolean canExecute() {
        try {
            return mRemoteFile.canExecute();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Determine whether this RemoteFile object can be read or not.
     *
     * @return true if can be read.
     */
    public boolean canRead() {
        try {
            return mRemoteFile.canRead();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Determine whether this RemoteFile object can be written or not.
     *
     * @return true if can be written.
     */
    public boolean canWrite() {
        try {
            return mRemoteFile.canWrite();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Compare this object with specified object.
     *
     * @param file
     *                  The object need compared.
     *
     * @return 0 - if the same, a negative char number - which greater than this, a positive char
     *         number which smaller than this;
     */
    public int compareTo(RemoteFile file) {
        // This is a plain string comparison of paths, so "a/b" and "a/./b" are unequal.
        return getPath().compareTo(file.getPath());
    }

    /**
     * Delete this RemoteFile.
     *
     * @return true if the RemoteFile file is deleted successfully.
     */
    public boolean delete() {
        try {
            return mRemoteFile.delete();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Determine the RemoteFile exists or not.
     *
     * @return true if the RemoteFile exists.
     */
    public boolean exists() {
        try {
            return mRemoteFile.exists();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Accessor for the absolute path name of this RemoteFile file.
     *
     * @return A <code>String</code> which is absolute path of this
     *         RemoteFile Object.
     */
    public String getAbsolutePath() {
        // Relative paths resolve against this process's user.dir, not the remote one. With
        // user.dir "/data", the path "x" gives "/data/x" and the empty path gives "/data".
        if (isAbsolute()) {
            return mPath;
        }
        final String userDir = System.getProperty("user.dir");
        if (!mPath.isEmpty()) {
            return join(userDir, mPath);
        }
        return userDir;
    }

    /**
     * <p>
     * Get the absolute path of this RemoteFile.
     * </p>
     *
     * @return A RemoteFile object.
     */
    public RemoteFile getAbsoluteFile() {
        return new RemoteFile(mRemoteFile, getAbsolutePath());
    }

    /**
     * <p>
     * Get the canonical path of this RemoteFile.
     * </p>
     *
     * @return The canonical path of this RemoteFile.
     */

    public String getCanonicalPath() throws IOException {
        try {
            return mRemoteFile.getCanonicalPath();
        } catch (RemoteException e) {
            // A RemoteException carries no useful detail, so it is replaced with
            // ERROR_REMOTE_GONE. A SecurityException from the stub carries the remote IOException
            // message.
            throw new IOException(ERROR_REMOTE_GONE);
        } catch (SecurityException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Get the canonical form of this RemoteFile.
     * @return  A {@link ashy.earl.magicshell.module.RemoteFile}
     *          instance representing a file of the canonical path of this file.
     *          
     * @throws IOException {@link RemoteException} will be wrapped here.
     */
    public RemoteFile getCanonicalFile() throws IOException {
        return new RemoteFile(mRemoteFile, getCanonicalPath());
    }

    /**
     * <p>
     * Get the name of this RemoteFile.
     * </p>
     *
     * @return The name of this RemoteFile.
     */
    public String getName() {
        // Everything after the last separator: "/a/b.txt" gives "b.txt", "/a/dir/" gives "", and a
        // path without a separator is returned whole.
        final int separatorIndex = mPath.lastIndexOf(File.separator);
        if (separatorIndex < 0) {
            return mPath;
        }
        return mPath.substring(separatorIndex + 1, mPath.length());
    }

    /**
     * Get the parent path of this RemoteFile.
     *
     * @return A <code>String</code> which is parent path of this
     *         RemoteFile Object. Null if no parent.
     */
    public String getParent() {
        // On systems whose separator is '\\', a drive prefix like "C:" is skipped when looking for
        // the root separator. On '/' systems firstInPath stays 0.
        int firstInPath = 0;
        final int pathLength = mPath.length();
        if (File.separatorChar == '\\' && pathLength > 2 && mPath.charAt(1) == ':') {
            firstInPath = 2;
        }
        int index = mPath.lastIndexOf(File.separatorChar);
        if (index == -1 && firstInPath > 0) {
            index = 2;
        }
        // A path with no separator, or one ending in a separator, has no parent here. Both "a" and
        // "/a/" return null.
        if (index == -1 || mPath.charAt(pathLength - 1) == File.separatorChar) {
            return null;
        }
        // Cut before the last separator unless it is the single leading root separator. In that
        // case keep the root. Examples: "/a/b" gives "/a", "a/b" gives "a", "/a" gives "/".
        if (mPath.indexOf(File.separatorChar) != index
                || mPath.charAt(firstInPath) != File.separatorChar) {
            return mPath.substring(0, index);
        }
        return mPath.substring(0, index + 1);
    }

    /**
     * Get the parent RemoteFile of this RemoteFile.
     *
     * @return A RemoteFile object which is parent RemoteFile of this RemoteFile.
     */
    public RemoteFile getParentFile() {
        try {
            return mRemoteFile.getParentFile();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Get the path of this RemoteFile.
     *
     * @return A <code>String</code> which is this RemoteFile's path
     *         in it's string form.
     */
    public String getPath() {
        return mPath;
    }

    /**
     * Determine whether this RemoteFile's path is absolute.
     *
     * @return true if this RemoteFile is absolute, false otherwise.
     */
    public boolean isAbsolute() {
        // Only a leading separator counts as absolute. The empty path is relative.
        return (mPath.length() > 0 && mPath.charAt(0) == File.separatorChar);
    }

    /**
     * Determine the RemoteFile is a directory or not.
     *
     * @return true if this RemoteFile exists and it is a directory,
     *         otherwise return false.
     */
    public boolean isDirectory() {
        try {
            return mRemoteFile.isDirectory();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Determine the RemoteFile is not a directory.
     *
     * @return true if this RemoteFile exists and it is a file, otherwise
     *         return false.
     */
    public boolean isFile() {
        try {
            return mRemoteFile.isFile();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * <p>
     * Determine the RemoteFile is hidden or not. Any filename start with
     * <code>'.'</code> is treated as hidden.
     * </p>
     *
     * @return true if this RemoteFile is hidden, false otherwise.
     */
    public boolean isHidden() {
        // The empty path is never hidden. Otherwise only the last name element is checked, so
        // "/a/.b" is hidden and "/.a/b" is not.
        if (mPath.isEmpty()) {
            return false;
        }
        return getName().startsWith(".");
    }

    /**
     * Determine the last modify time of this RemoteFile.
     *
     * @return the time of the RemoteFile last modified time, return
     *         -1 on error.
     */
    public long lastModified() {
        try {
            return mRemoteFile.lastModified();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Set last modified time.
     *
     * @param time
     *                  The new last modified time.
     *
     * @return true if the special last modified time set successfully.
     */
    public boolean setLastModified(long time) {
        // A negative time is rejected before any binder call is made.
        if (time < 0) {
            throw new IllegalArgumentException("time < 0");
        }
        try {
            return mRemoteFile.setLastModified(time);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * <p>
     * Set the readonly flag of this RemoteFile.
     * </p>
     *
     * <p>
     * <b>Note :</b> The file will lose its writeable flag for all users!
     * </p>
     *
     * @return Indicates set successfully or not.
     */
    public boolean setReadOnly() {
        // ownerOnly is false, so write permission is cleared for every user, not just the owner.
        return setWritable(false, false);
    }

    /**
     * Set the executable flag of this RemoteFile.
     *
     * @param executable
     *                  Indicates new flag value.
     *
     * @param ownerOnly
     *                  Indicates whether this flags only valid for owner user.
     *
     * @return Indicates set successfully or not.
     */
    public boolean setExecutable(boolean executable, boolean ownerOnly) {
        try {
            return mRemoteFile.setExecutable(executable, ownerOnly);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Calls {@link #setExecutable(boolean, boolean) setExecutable(executable, true)}.
     *
     * @param executable {@code true} to allow execute, false to disallow.
     * @return Indicates set successfully or not.
     */
    public boolean setExecutable(boolean executable) {
        return setExecutable(executable, true);
    }

    /**
     * Set the readable flag of this RemoteFile.
     *
     * @param readable
     *                  Indicates the new flag value.
     *
     * @param ownerOnly
     *                  Indicates whether this flags only valid for owner user.
     *
     * @return Indicates set successfully or not.
     */
    public boolean setReadable(boolean readable, boolean ownerOnly) {
        try {
            return mRemoteFile.setReadable(readable, ownerOnly);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Calls {@link #setReadable(boolean, boolean) setReadable(readable, true)}.
     * @param readable {@code true} to allow read, false to disallow.
     * @return Indicates set successfully or not.
     */
    public boolean setReadable(boolean readable) {
        return setReadable(readable, true);
    }


    /**
     * Set the writeable flag of this RemoteFile.
     *
     * @param writeable
     *                  Indicates the new flag value.
     *
     * @param ownerOnly
     *                  Indicates whether this flags only valid for owner user.
     *
     * @return Indicates set successfully or not.
     */
    public boolean setWritable(boolean writeable, boolean ownerOnly) {
        try {
            return mRemoteFile.setWritable(writeable, ownerOnly);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Retrieve the size of the file in bytes.
     *
     * @return the bytes of the RemoteFile, return -1L on error.
     */
    public long length() {
        try {
            return mRemoteFile.length();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Returning -1 separates a failed binder call from a genuine zero-length file.
        return -1;
    }

    /**
     * Get all file names in this RemoteFile.
     *
     * @return An array of String for file names, return null on error.
     */
    public String[] list() {
        try {
            return mRemoteFile.list();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get all files in this RemoteFile.
     *
     * @return An array of RemoteFile for files.
     */
    public RemoteFile[] listFiles() {
        try {
            return mRemoteFile.listFiles();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * <p>
     * Create the directory which is described by this RemoteFile.
     * </p>
     *
     * @return true if the directory created success, false otherwise.
     */
    public boolean mkdir() {
        try {
            return mRemoteFile.mkdir();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Create the directory named by this RemoteFile, includes any necessary
     * but nonexistent parent directories.
     *
     * @return true if the directory create success, false otherwise.
     */
    public boolean mkdirs() {
        try {
            return mRemoteFile.mkdirs();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Atomically create a new, empty file named by this path only if an
     * file with the same name does not exist.
     *
     * @return true if the named file does not exist and was successfully
     *         created; false if the named file already exists.
     */
    public boolean createNewFile() throws IOException {
        // A binder failure returns false, the same as "already exists". A remote IOException
        // arrives as SecurityException and becomes IOException again.
        try {
            return mRemoteFile.createNewFile();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            throw new IOException(e.getMessage());
        }
        return false;
    }

    /**
     * Rename the file to specified name.
     *
     * @param newname
     *                  The new name of the RemoteFile file.
     *
     * @return true if the file successfully to rename, false otherwise.
     */
    public boolean renameTo(String newname) {
        try {
            return mRemoteFile.renameTo(newname);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String toString() {
        return mPath;
    }

    /**
     * Calculate the corresponding URI for the RemoteFile, without regard for
     * the existence of a real file. Whether this is an absolute or relative
     * URI depends on the nature of this RemoteFile object.
     *
     * @return A <code>URI</code> representing a file with the specified path.
     */
    public URI toURI() {
        // The name is always absolute. A name without a leading "/" gets one prepended, and a name
        // starting with "//" uses the host form of the constructor.
        final String name = getAbsoluteName();
        try {
            if (!name.startsWith("/")) {
                return new URI("file", null, "/" + name, null, null);
            } else if (name.startsWith("//")) {
                return new URI("file", "", name, null);
            }
            return new URI("file", null, name, null, null);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * <p>
     * Get a URL object for this RemoteFile.
     * </p>
     *
     * @return A <code>URL</code> which represent this RemoteFile.
     */

    @Deprecated
    public URL toURL() throws MalformedURLException {
        final String name = getAbsoluteName();
        if (!name.startsWith("/")) {
            return new URL("file", "", -1, "/" + name, null);
        } else if (name.startsWith("//")) {
            return new URL("file:" + name);
        }
        return new URL("file", "", -1, name, null);
    }

    /**
     * <p>
     * Get absolute path name.
     * </p>
     *
     * @return The absolute path name.
     */

    private String getAbsoluteName() {
        // isDirectory() is a binder round trip. A directory gets a trailing '/' so that URIs
        // resolve relative to it, for example "/a/dir" becomes "/a/dir/".
        final RemoteFile f = this.getAbsoluteFile();
        String name = f.getPath();
        if (f.isDirectory() && name.charAt(name.length() - 1) != File.separatorChar) {
            // Directories must end with a slash
            name = name + "/";
        }
        // Platform separators are converted to '/' as URI and URL syntax requires.
        return File.separatorChar != '/' ? name.replace(File.separatorChar, '/') : name;
    }

    /**
     * Prepare a file with a mode.
     * @throws FileNotFoundException if the remote side refused to open the file.
     */
    public ParcelFileDescriptor open(@FileMode int mode) throws FileNotFoundException {
        // Returns null when the binder call fails. A SecurityException, including one from the
        // default opener's FileNotFoundException, is rethrown as FileNotFoundException.
        try {
            return mRemoteFile.open(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return null;
    }

    public FileOutputStream newOutputStream() throws FileNotFoundException {
        // Returns null on binder failure. Closing the returned stream also closes the descriptor.
        // As with FileOutputStream, a missing file is created and an existing one emptied.
        final ParcelFileDescriptor fd = open(ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        if (fd == null) {
            return null;
        }
        return new ParcelFileDescriptor.AutoCloseOutputStream(fd);
    }

    public FileInputStream newInputStream() throws FileNotFoundException {
        final ParcelFileDescriptor fd = open(ParcelFileDescriptor.MODE_READ_ONLY);
        if (fd == null) {
            return null;
        }
        return new ParcelFileDescriptor.AutoCloseInputStream(fd);
    }

    private static String join(String one, String another) {
        // A separator is added only when neither side already supplies one. Both join("/data",
        // "x") and join("/data/", "x") give "/data/x".
        boolean oneEndsWithSlash = one.length() > 0 && one.charAt(one.length() - 1) ==
                File.separatorChar;
        boolean anotherStartsWithSlash = !oneEndsWithSlash && another.length() > 0 &&
                another.charAt(0) == File.separatorChar;
        if (oneEndsWithSlash || anotherStartsWithSlash) {
            return one + another;
        }
        return one + File.separatorChar + another;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field ids 1 (binder) and 2 (path) must match the ids read in RemoteFile(Parcel).
        final int token = SafeParcelWriter.writeStart(dest);
        SafeParcelWriter.writeBinder(dest, 1, mRemoteFile == null ? mStub.asBinder() :
                mRemoteFile.asBinder());
        SafeParcelWriter.writeString(dest, 2, mPath);
        SafeParcelWriter.writeEnd(dest, token);
    }

    protected RemoteFile(Parcel in) {
        final int end = SafeParcelReader.readStart(in);
        IBinder remoteFile = null;
        String path = null;
        // Fields are read by id until the recorded end. Unknown ids are skipped, so a writer with
        // extra fields can still be read. Stopping anywhere other than exactly at end throws
        // ReadException.
        while (in.dataPosition() < end) {
            final int header = SafeParcelReader.readSingleInt(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    remoteFile = SafeParcelReader.readBinder(in, header);
                    break;
                case 2:
                    path = SafeParcelReader.readString(in, header);
                    break;
                default:
                    SafeParcelReader.skip(in, header);
                    break;
            }
        }
        if (in.dataPosition() != end) {
            throw new SafeParcelReader.ReadException(end, in);
        }
        // Within the same process, asInterface returns the stub object itself; otherwise it
        // returns a proxy. A missing binder leaves mRemoteFile null.
        mRemoteFile = remoteFile == null ? null : IRemoteFile.Stub.asInterface(
                remoteFile);
        // A copy read from a parcel never owns a stub, so it always sends its received binder
        // onward.
        mStub = null;
        mPath = path;
    }

    public static final Parcelable.Creator<RemoteFile> CREATOR = new Parcelable.Creator<RemoteFile>() {
        @Override
        public RemoteFile createFromParcel(Parcel in) {
            return new RemoteFile(in);
        }

        @Override
        public RemoteFile[] newArray(int size) {
            return new RemoteFile[size];
        }
    };
}
