// Stand-in for the MagicShell host's "runtime" module (the host program is not rebuilt): it runs
// a real process on this machine and hands the client the process's stdin, stdout and stderr as
// descriptors of named pipes, reporting the exit value through the client's callback.
package ashy.earl.magicshell.host;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.SparseArray;

import ashy.earl.magicshell.module.IProcessCallback;
import ashy.earl.magicshell.module.IRuntimeModule;
import ashy.earl.magicshell.module.ProcessInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;

/**
 * Each started process is kept under a token, counted up from 1, until it exits, so destory acts
 * only while the process runs. The named pipes are unlinked as soon as exec returns, while the
 * descriptors already opened on them stay usable.
 */
class RuntimeHost extends IRuntimeModule.Stub {
    private final SparseArray<Process> mProcesses = new SparseArray<>();
    private int mNextToken;

    /**
     * @throws SecurityException when the process cannot be started (binder carries no IOException).
     */
    @Override
    public ProcessInfo exec(final IProcessCallback callback, String[] cmd, String[] envp,
                            String dir, final boolean redirectErrorStream) {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(redirectErrorStream);
        if (dir != null) {
            pb.directory(new File(dir));
        }
        if (envp != null) {
            Map<String, String> env = pb.environment();
            env.clear();
            for (String e : envp) {
                int eq = e.indexOf('=');
                if (eq > 0) {
                    env.put(e.substring(0, eq), e.substring(eq + 1));
                }
            }
        }
        File tmp = null;
        try {
            tmp = Files.createTempDirectory("magicshell").toFile();
            final File in = new File(tmp, "in");
            final File out = new File(tmp, "out");
            final File err = new File(tmp, "err");
            if (new ProcessBuilder("mkfifo", in.getPath(), out.getPath(), err.getPath())
                    .start().waitFor() != 0) {
                throw new IOException("mkfifo failed");
            }
            pb.redirectInput(in).redirectOutput(out);
            if (!redirectErrorStream) {
                pb.redirectError(err);
            }
            // Opening a pipe end waits for the other end. Our ends open on another thread in the
            // order the process's ends are opened by start(): in, out, err.
            final ProcessInfo info = new ProcessInfo();
            Thread opener = new Thread(() -> {
                try {
                    info.output = ParcelFileDescriptor.open(in, ParcelFileDescriptor.MODE_WRITE_ONLY);
                    info.input = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
                    if (!redirectErrorStream) {
                        info.error = ParcelFileDescriptor.open(err, ParcelFileDescriptor.MODE_READ_ONLY);
                    }
                } catch (IOException ignored) {
                }
            });
            opener.start();
            final Process process;
            try {
                process = pb.start();
            } catch (IOException e) {
                // Meet any end the opener still waits for, then drop what it opened.
                for (File f : new File[]{in, out, err}) {
                    new RandomAccessFile(f, "rw").close();
                }
                opener.join();
                for (ParcelFileDescriptor pfd : new ParcelFileDescriptor[]{info.input, info.output, info.error}) {
                    if (pfd != null) {
                        pfd.close();
                    }
                }
                throw e;
            }
            opener.join();
            final int token;
            synchronized (this) {
                token = ++mNextToken;
                mProcesses.put(token, process);
            }
            info.token = token;
            info.pid = (int) process.pid();
            new Thread(() -> {
                int exitValue;
                try {
                    exitValue = process.waitFor();
                } catch (InterruptedException e) {
                    exitValue = -1;
                }
                synchronized (RuntimeHost.this) {
                    mProcesses.remove(token);
                }
                try {
                    callback.onProcessExit(exitValue);
                } catch (RemoteException ignored) {
                }
            }, "magicshell-" + token).start();
            return info;
        } catch (IOException | InterruptedException e) {
            throw new SecurityException(e.getMessage());
        } finally {
            if (tmp != null) {
                for (File f : tmp.listFiles()) {
                    f.delete();
                }
                tmp.delete();
            }
        }
    }

    @Override
    public void destory(int token) {
        Process process;
        synchronized (this) {
            process = mProcesses.get(token);
        }
        if (process != null) {
            process.destroy();
        }
    }
}
