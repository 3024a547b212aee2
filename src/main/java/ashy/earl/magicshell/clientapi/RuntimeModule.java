package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.AnyThread;

import ashy.earl.magicshell.IMagicShellService;
import ashy.earl.magicshell.module.IProcessCallback;
import ashy.earl.magicshell.module.IRuntimeModule;
import ashy.earl.magicshell.module.ProcessInfo;

import com.android.internal.annotations.GuardedBy;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * 客户端的Runtime模块, 提供了较与标准java做了一些扩展以方便脚本执行
 */
public class RuntimeModule extends ClientModule<IRuntimeModule> {

    /**
     * The sh executable.
     */
    private static final String SH_PATH = "/system/bin/sh";

    /**
     * Working directory for the shell.
     */
    private static final File EXC_DIR = new File("/system/bin");

    /**
     * Cached instance, set only by get().
     */
    private static RuntimeModule sSelf;

    /**
     * Live remote processes keyed by the service-issued token, guarded by the array's own monitor.
     * Entries leave only through remoteProcessExit.
     */
    private final SparseArray<RemoteProcess> mProcesses;

    @AnyThread
    public static RuntimeModule get() {
        if (null != sSelf) {
            return sSelf;
        }
        synchronized (RuntimeModule.class) {
            if (null == sSelf) {
                sSelf = (RuntimeModule) MagicShellClient.get().getModule("runtime");
            }
        }
        return sSelf;
    }

    @AnyThread
    @Override
    @GuardedBy("MagicShellClient.this")
    protected IRuntimeModule asInterfaceLocked(IBinder binder) {
        return IRuntimeModule.Stub.asInterface(binder);
    }

    @AnyThread
    @Override
    @GuardedBy("MagicShellClient.this")
    protected void onServiceChangeLocked(IMagicShellService service) {
        // A null service means the connection is gone. Every tracked process is completed with
        // exit value -1 so that threads blocked in waitFor() are released.
        if (service == null) {
            synchronized (mProcesses) {
                if (mProcesses.size() == 0) return;
                // setExitValue removes the process from mProcesses
                while (mProcesses.size() > 0) {
                    // The loop always takes index 0 because the previous entry was removed.
                    // Re-entering the mProcesses monitor inside setExitValue works because Java
                    // monitors are reentrant.
                    RemoteProcess process = mProcesses.valueAt(0);
                    process.setExitValue(-1);
                }
            }
        }
    }

    /**
     * 获取一个简单的sh的脚本执行
     * @return 返回执行结果, 如果执行过程中出现异常则为异常信息
     */
    @AnyThread
    public static String helperSimpleShell(Process process, String... cmds) {
        // Writes each command plus a newline, then "exit", and returns everything the shell
        // printed on stdout, or stderr if stdout was empty. A null process gives null, and any
        // exception gives its stack trace text.
        DataOutputStream dos = null;
        InputStream is = null;
        InputStream es = null;
        String msg = null;
        try {
            if (process == null) {
                return null;
            }
            dos = new DataOutputStream(process.getOutputStream());

            is = process.getInputStream();
            es = process.getErrorStream();
            final int num = cmds.length;
            // 写入命令
            for (int i = 0; i < num; i++) {
                dos.write(cmds[i].getBytes());
                dos.writeBytes("\n");
            }
            // "exit" makes the shell terminate after the last command so stdout reaches EOF.
            // Without it getString would block forever.
            dos.write("exit".getBytes());
            dos.writeBytes("\n");
            // A platform process buffers its stdin, so the commands are sent on before reading.
            dos.flush();

            // stderr is drained on its own thread while stdout is read, so a command that writes
            // much to stderr cannot fill that pipe and stall the shell.
            final InputStream errors = es;
            final String[] errorText = new String[1];
            Thread errorReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    errorText[0] = getString(errors);
                }
            });
            errorReader.start();
            // 解析执行信息
            msg = getString(is);
            errorReader.join();

            // stderr is used only when stdout produced nothing.
            if (TextUtils.isEmpty(msg)) msg = errorText[0];

            // 等待结果
            process.waitFor();
            // For a RemoteProcess this also asks the service to destroy the token and closes its
            // descriptors.
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
            msg = Log.getStackTraceString(e);
        } finally {
            closeQuitly(dos);
            closeQuitly(es);
            closeQuitly(is);
        }
        return msg;
    }

    /**
     * 在当前进程中执行内置的脚本
     * @param cmds 要执行的脚本
     * @return 执行结果
     */
    public static String helperLocalSimpleShell(String... cmds) {
        try {
            // Runs sh in this app's own process with its own permissions, not through the service.
            Process process = Runtime.getRuntime().exec(SH_PATH, null, EXC_DIR);
            return helperSimpleShell(process, cmds);
        } catch (IOException e) {
            e.printStackTrace();
            return Log.getStackTraceString(e);
        }
    }

    /**
     * 获取一个简单的sh的脚本执行
     * @return 返回执行结果, 如果执行过程中出现异常则为异常信息
     */
    @AnyThread
    public String helperSimpleShell(String... cmds) {
        try {
            // Runs through the service. If the service is unavailable, exec returns null and the
            // helper then returns null.
            Process process = exec(SH_PATH, null, EXC_DIR);
            return helperSimpleShell(process, cmds);
        } catch (IOException e) {
            e.printStackTrace();
            return Log.getStackTraceString(e);
        }
    }

    RuntimeModule() {
        super("runtime");
        mProcesses = new SparseArray<RemoteProcess>();
    }

    @AnyThread
    public Process exec(String[] command) throws IOException {
        return exec(command, null, null, false);
    }

    @AnyThread
    public Process exec(String[] command, String[] env) throws IOException {
        return exec(command, env, null, false);
    }

    @AnyThread
    public Process exec(String[] command, String[] env, File dir) throws IOException {
        return exec(command, env, dir, false);
    }

    public Process exec(String[] command, String[] envp, File directory,
                            boolean redirectErrorStream) throws IOException {
        // The absolute path is sent as-is and is not canonicalized.
        String dir = (directory == null) ? null : directory.getAbsolutePath();

        // Created before the call because its mCallback binder is handed to the service to report
        // the exit.
        RemoteProcess remoteProcess = new RemoteProcess();

        IRuntimeModule service = mModule;
        if (null == service) {
            logError("exec", "service not available!", null);
            return null;
        }

        try {
            // Held from the call on, so an exit reported before init waits in remoteProcessExit.
            synchronized (mProcesses) {
                ProcessInfo processInfo = service.exec(remoteProcess.mCallback, command, envp, dir, redirectErrorStream);
                remoteProcess.init(processInfo);
                // The process is registered only after init, once the token is known, so service
                // loss can complete it.
                mProcesses.put(processInfo.token, remoteProcess);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            // No process was started, so there is none to return, as when the service is gone.
            return null;
        }

        return remoteProcess;
    }

    /**
     * Called from setExitValue once an exit is known.
     */
    private void remoteProcessExit(RemoteProcess process) {
        synchronized (mProcesses) {
            mProcesses.remove(process.mProcessInfo.token);
        }
    }

    /**
     * Process whose pipes are descriptors passed back by the service. The exit value arrives later
     * through mCallback, or as -1 when the service is lost.
     */
    public static class RemoteProcess extends Process {

        /**
         * Null until the exit is reported, and guarded by exitValueMutex.
         */
        private Integer exitValue = null;
        private final Object exitValueMutex = new Object();

        private ProcessInfo mProcessInfo;
        private InputStream mErrorStream;
        private InputStream mInputStream;
        private OutputStream mOutputStream;

        /**
         * Only descriptors present in processInfo are wrapped. For an absent one the matching
         * getter returns null.
         */
        private void init(ProcessInfo processInfo) {
            mProcessInfo = processInfo;
            if (mProcessInfo.error != null) {
                mErrorStream = new FileInputStream(mProcessInfo.error.getFileDescriptor());
            }
            if (mProcessInfo.output != null) {
                mOutputStream = new FileOutputStream(mProcessInfo.output.getFileDescriptor());
            }
            if (mProcessInfo.input != null) {
                mInputStream = new FileInputStream(mProcessInfo.input.getFileDescriptor());
            }
        }

        @Override
        public void destroy() {
            try {
                // After the service is lost there is nobody to tell; the descriptors still close.
                IRuntimeModule module = RuntimeModule.get().mModule;
                if (module != null) {
                    module.destory(mProcessInfo.token);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            closeQuitly(mErrorStream);
            closeQuitly(mInputStream);
            closeQuitly(mOutputStream);

            closeQuitly(mProcessInfo.error);
            closeQuitly(mProcessInfo.output);
            closeQuitly(mProcessInfo.input);
        }

        @Override
        public int exitValue() {
            synchronized (exitValueMutex) {
                if (exitValue == null) {
                    // Same contract as java.lang.Process: asking before the exit is reported
                    // throws.
                    throw new IllegalThreadStateException("Process has not yet terminated: " + mProcessInfo.pid);
                }
                return exitValue;
            }
        }

        @Override
        public InputStream getErrorStream() {
            return mErrorStream;
        }

        @Override
        public InputStream getInputStream() {
            return mInputStream;
        }

        @Override
        public OutputStream getOutputStream() {
            return mOutputStream;
        }

        @Override
        public int waitFor() throws InterruptedException {
            synchronized (exitValueMutex) {
                // The loop guards against spurious wakeups and ends only once setExitValue has
                // run.
                while (exitValue == null) {
                    exitValueMutex.wait();
                }
                return exitValue;
            }
        }

        private void setExitValue(int val) {
            synchronized (exitValueMutex) {
                exitValue = val;
                exitValueMutex.notifyAll();
            }

            // Removal happens after exitValueMutex is released, so that mutex is never held while
            // taking mProcesses.
            RuntimeModule.get().remoteProcessExit(this);
        }

        /**
         * Called by the service on a binder thread.
         */
        final IProcessCallback.Stub mCallback = new IProcessCallback.Stub() {
            @Override
            public void onProcessExit(int exitValue) throws RemoteException {
                setExitValue(exitValue);
            }
        };
    }

    /**
     * Executes the specified command line in a separate process returning a
     * {@link Process} instance which can be used to control it.
     *
     * @param prog the command line, split into tokens at whitespace.
     * @return the {@link Process} instance or {@code null} if the service is
     *         not available.
     */
    @AnyThread
    public Process exec(String prog) throws IOException {
        return exec(prog, null, null);
    }

    /**
     * Executes the specified command line in a separate process returning a
     * {@link Process} instance which can be used to control it.
     *
     * @param prog the command line, split into tokens at whitespace.
     * @param envp the environment variables, or {@code null}.
     * @return the {@link Process} instance or {@code null} if the service is
     *         not available.
     */
    @AnyThread
    public Process exec(String prog, String[] envp) throws IOException {
        return exec(prog, envp, null);
    }

    /**
     * Executes the specified command line in a separate process returning a
     * {@link Process} instance which can be used to control it.
     *
     * @param prog the command line, split into tokens at whitespace.
     * @param envp the environment variables, or {@code null}.
     * @param dir  the working directory, or {@code null}.
     * @return the {@link Process} instance or {@code null} if the service is
     *         not available.
     */
    @AnyThread
    public Process exec(String prog, String[] envp, File dir) throws IOException {
        if (prog == null) throw new NullPointerException("prog == null");
        if (prog.isEmpty()) throw new IllegalArgumentException("prog is empty");

        String[] cmd;
        // Splits on whitespace with no quoting, so "sh -c 'a b'" becomes the four tokens sh, -c,
        // 'a and b'.
        StringTokenizer tokenizer = new StringTokenizer(prog);
        int num = tokenizer.countTokens();
        cmd = new String[num];
        for (int i = 0; i < num; i++) {
            cmd[i] = tokenizer.nextToken();
        }
        return exec(cmd, envp, dir);
    }

    /**
     * Null is tolerated and close errors are ignored.
     */
    private static void closeQuitly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads to EOF in 1024-byte chunks. On an IOException it returns what was read so far.
     */
    private static String getString(InputStream is) {
        byte[] buffer = new byte[1024];
        int len = -1;
        StringBuilder msg = new StringBuilder();
        try {
            while ((len = is.read(buffer)) != -1) {
                msg.append(new String(buffer, 0, len));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return msg.toString();
    }
}
