/*
 * Provides one static entry point for logging that formats printf-style arguments and hands the
 * finished text to a single installed Loggable; every call is dropped until setupLogger gets a
 * non-null sink. Four sinks are nested here: AndroidLog forwards to android.util.Log, AndLog fans
 * one call out to several sinks, FileLog appends records to a fixed-size ring file from tasks on
 * the app's file loop, and UiLog keeps a short in-memory list on the main thread for a LogUi to
 * display. The level methods do not consult the disabled tags themselves; callers gate on
 * loggable() first.
 */
package ashy.earl.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.task.MessageLoop;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 向外提供打印日志的接口, 负责格式化日志的格式, 但是不负责日志具体场景.
 * 日志实现需要调用{@link #setupLogger(Loggable)}来配置.
 */

public class L {
    /**
     * Same numeric values as the android.util.Log priorities; FileLog and UiLog store them per
     * record and Log.levelToString maps them to one letter.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    /**
     * Each level method copies this into a local before the null check, so a concurrent
     * setupLogger(null) cannot clear it between the check and the call.
     */
    private static Loggable sLoggable;
    /**
     * Null means no tag is disabled; only loggable() reads it, matching tags by exact equals.
     */
    private static String[] sDisableTags;


    /**
     * 禁用部分日志
     * 建议在static或者onCreate直接设置
     *
     * @param tag tag
     */
    public static void disableTags(String... tag) {
        // A null or empty argument clears the list; otherwise the caller's array itself is kept.
        if (tag == null || tag.length == 0) {
            sDisableTags = null;
        } else {
            sDisableTags = tag;
        }
    }

    /**
     * 设置日志实现类
     *
     * @param loggable 日志实现
     */
    public static void setupLogger(Loggable loggable) {
        sLoggable = loggable;
    }

    /**
     * 测试日志是否可以使用
     *
     * @param tag   tag
     * @param level level
     * @return true if this layer will print message else false.
     */
    public static boolean loggable(String tag, int level) {
        // The level argument is not consulted, so the answer depends only on whether a sink exists
        // and the tag; after disableTags("Package"), loggable("Package", DEBUG) is false. With a
        // list set, the tag must be non-null because equals is called on it.
        if (sLoggable == null) return false;

        if (sDisableTags == null) return true;

        for (String disableTag : sDisableTags) {
            if (tag.equals(disableTag)) {
                return false;
            }
        }
        return true;
    }

    public static void d(String tag, String msg) {
        // The (Object[]) cast makes args a null array rather than a one-element array holding
        // null, which is what lets the message skip String.format.
        d(tag, null, msg, (Object[]) null);
    }

    public static void d(String tag, Throwable e, String msg) {
        d(tag, e, msg, (Object[]) null);
    }

    /**
     * Calling this with no varargs passes an empty array, not null, so msg still goes through
     * String.format and a lone '%' in it would throw.
     */
    public static void d(String tag, String msg, Object... args) {
        d(tag, null, msg, args);
    }

    public static void d(String tag, Throwable e, String msg, Object... args) {
        Loggable loggable = sLoggable;
        if (loggable == null) return;

        // With null args the message is passed verbatim; otherwise d(tag, "n=%d", 5) hands "n=5"
        // to the sink.
        loggable.d(tag, e, args != null ? String.format(Locale.CHINA, msg, args) : msg);
    }

    public static void v(String tag, String msg) {
        v(tag, null, msg, (Object[]) null);
    }

    public static void v(String tag, Throwable e, String msg) {
        v(tag, e, msg, (Object[]) null);
    }

    public static void v(String tag, String msg, Object... args) {
        v(tag, null, msg, args);
    }

    public static void v(String tag, Throwable e, String msg, Object... args) {
        Loggable loggable = sLoggable;
        if (loggable == null) return;

        loggable.v(tag, e, args != null ? String.format(Locale.CHINA, msg, args) : msg);
    }

    public static void i(String tag, String msg) {
        i(tag, null, msg, (Object[]) null);
    }

    public static void i(String tag, Throwable e, String msg) {
        i(tag, e, msg, (Object[]) null);
    }

    public static void i(String tag, String msg, Object... args) {
        i(tag, null, msg, args);
    }

    public static void i(String tag, Throwable e, String msg, Object... args) {
        Loggable loggable = sLoggable;
        if (loggable == null) return;

        loggable.i(tag, e, args != null ? String.format(Locale.CHINA, msg, args) : msg);
    }

    public static void e(String tag, String msg) {
        e(tag, null, msg, (Object[]) null);
    }

    public static void e(String tag, Throwable e, String msg) {
        e(tag, e, msg, (Object[]) null);
    }

    public static void e(String tag, String msg, Object... args) {
        e(tag, null, msg, args);
    }

    public static void e(String tag, Throwable e, String msg, Object... args) {
        Loggable loggable = sLoggable;
        if (loggable == null) return;

        loggable.e(tag, e, args != null ? String.format(Locale.CHINA, msg, args) : msg);
    }

    public static void w(String tag, String msg) {
        w(tag, null, msg, (Object[]) null);
    }

    public static void w(String tag, Throwable e, String msg) {
        w(tag, e, msg, (Object[]) null);
    }

    public static void w(String tag, String msg, Object... args) {
        w(tag, null, msg, args);
    }

    public static void w(String tag, Throwable e, String msg, Object... args) {
        Loggable loggable = sLoggable;
        if (loggable == null) return;

        loggable.w(tag, e, args != null ? String.format(Locale.CHINA, msg, args) : msg);
    }


    /**
     * Passes the throwable straight through; android.util.Log accepts a null one and then prints
     * only the message.
     */
    public static class AndroidLog implements L.Loggable {

        @Override
        public void d(String tag, Throwable e, String msg) {
            android.util.Log.d(tag, msg, e);
        }

        @Override
        public void i(String tag, Throwable e, String msg) {
            android.util.Log.i(tag, msg, e);
        }

        @Override
        public void e(String tag, Throwable e, String msg) {
            android.util.Log.e(tag, msg, e);
        }

        @Override
        public void w(String tag, Throwable e, String msg) {
            android.util.Log.w(tag, msg, e);
        }

        @Override
        public void v(String tag, Throwable e, String msg) {
            android.util.Log.v(tag, msg, e);
        }
    }

    /**
     * Calls each wrapped sink in array order on the caller's thread; an exception from one sink
     * stops the rest for that call.
     */
    public static class AndLog implements Loggable {
        private Loggable[] mLoggables;

        public AndLog(Loggable... loggables) {
            mLoggables = loggables;
        }

        @Override
        public void d(String tag, Throwable e, String msg) {
            for (Loggable loggable : mLoggables) {
                loggable.d(tag, e, msg);
            }
        }

        @Override
        public void i(String tag, Throwable e, String msg) {
            for (Loggable loggable : mLoggables) {
                loggable.i(tag, e, msg);
            }
        }

        @Override
        public void e(String tag, Throwable e, String msg) {
            for (Loggable loggable : mLoggables) {
                loggable.e(tag, e, msg);
            }
        }

        @Override
        public void w(String tag, Throwable e, String msg) {
            for (Loggable loggable : mLoggables) {
                loggable.w(tag, e, msg);
            }
        }

        @Override
        public void v(String tag, Throwable e, String msg) {
            for (Loggable loggable : mLoggables) {
                loggable.v(tag, e, msg);
            }
        }
    }

    /**
     * Records live after a 7-byte header holding the next write position as six zero-padded digits
     * plus a newline. Each record is followed by END_OF_LOG, but the stored position points at the
     * marker, so the next record overwrites it and the single surviving marker shows where the
     * newest record ends. When a record would run past mMaxLogSize, its tail wraps to just after
     * the header.
     */
    public static class FileLog implements Loggable {
        /**
         * 500 * 1024 = 512000 bytes, which fits in the six header digits.
         */
        private static final int MAX_LOG_SIZE = 500 * 1024;
        private static final int HEADER_SIZE = 7;
        /**
         * Written after every record but not counted in the offset, so it is always overwritten by
         * the following record.
         */
        private static final byte[] END_OF_LOG = "End of log\n\n\n\n\n\n".getBytes();

        private final int mMaxLogSize;
        private RandomAccessFile mLogAccess;
        private File mLogFile;
        private MessageLoop mFileLoop;
        private long mOffset;
        private Calendar mCalendar;
        /**
         * Static and reassigned by every constructor; formatLog prints it in each line.
         */
        private static int sMyPid;


        /**
         * 获取进程内的日志文件名
         */
        public static File processLogFile(String addition) {
            String processName = Util.currentProcessName().replaceAll(":", "@");
            Context context = App.getAppContext();
            if (TextUtils.isEmpty(addition)) {
                return new File(context.getFilesDir(), "/log_" + processName + ".txt");
            } else {
                return new File(context.getFilesDir(), "/log_" + addition + "_" + processName + ".txt");
            }
        }

        public FileLog() {
            this(MAX_LOG_SIZE);
        }

        public FileLog(int maxsize) {
            this(maxsize, processLogFile(null));
        }

        public FileLog(int maxsize, File file) {
            mMaxLogSize = maxsize;
            mLogFile = file;
            // mLogAccess, mOffset and mCalendar are touched only by didWriteLog and its helpers,
            // which run as tasks posted to this loop.
            mFileLoop = App.getFileLoop();
            mCalendar = Calendar.getInstance();
            sMyPid = android.os.Process.myPid();
        }

        @Override
        public void d(String tag, Throwable e, String msg) {
            postLog(tag, e, msg, DEBUG);
        }

        @Override
        public void i(String tag, Throwable e, String msg) {
            postLog(tag, e, msg, INFO);
        }

        @Override
        public void e(String tag, Throwable e, String msg) {
            postLog(tag, e, msg, ERROR);
        }

        @Override
        public void w(String tag, Throwable e, String msg) {
            postLog(tag, e, msg, WARN);
        }

        @Override
        public void v(String tag, Throwable e, String msg) {
            postLog(tag, e, msg, VERBOSE);
        }

        /**
         * Time and thread id are captured here on the caller's thread, so they reflect when and
         * where the log call happened, not when the file task runs. The pooled Log passes to the
         * posted task, which recycles it.
         */
        private void postLog(String tag, Throwable e, String msg, int level) {
            Log log = Log.obtain();
            log.e = e;
            log.level = level;
            log.msg = msg;
            log.tag = tag;
            log.tid = Thread.currentThread().getId();
            log.time = System.currentTimeMillis();
            mFileLoop.postTask(Earl.bind(didWriteLog, this, log).task());
        }

        /**
         * Adapter that lets Earl.bind package a call to the instance method below as a task,
         * forwarding the bound Log as p1.
         */
        private static final Method1_0<FileLog, Void, Log> didWriteLog = new Method1_0<FileLog, Void, Log>(FileLog.class, "didWriteLog") {

            @Override
            public Void run(FileLog fileLog, @NonNull Params1<Log> p) {
                fileLog.didWriteLog(p.p1);
                return null;
            }
        };

        /**
         * Opens the file lazily on the first record; if opening fails the record is recycled and
         * dropped, and mLogAccess stays null so the next record tries again.
         */
        private void didWriteLog(Log log) {
            if (mLogAccess == null) {
                try {
                    mLogAccess = new RandomAccessFile(mLogFile, "rw");
                } catch (IOException e) {
                    log.recycle();
                    return;
                }

                // Yields 0 for a new or empty file or an unparsable header, which the following
                // check treats as invalid.
                mOffset = readOffset();

                // file第一行存储的是当前文件写入的偏移量.
                if (mOffset <= 0 || mOffset > mMaxLogSize) {
                    // A header that is missing, non-positive or beyond the size limit (for example
                    // a file left by a larger mMaxLogSize) resets writing to start right after the
                    // header.
                    writeOffset(HEADER_SIZE); // 表示这一行只写入\n
                    try {
                        mLogAccess.writeChar('\n');
                        mOffset = HEADER_SIZE;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            byte[] msg = formatLog(log).getBytes();

            // 已经写到达最大字节的时候，需要回头从头开始写
            if (mOffset >= mMaxLogSize) {
                mOffset = HEADER_SIZE;
                try {
                    mLogAccess.seek(mOffset);
                } catch (IOException e) {
                }
            }

            // Example with limit 512000, offset 511990 and a 30-byte record: cut is 10, bytes 0-9
            // fill 511990-511999, the other 20 go to 7-26, the marker follows, and the header
            // becomes 27 (30 - 10 + 7).
            if (msg.length + mOffset > mMaxLogSize) {
                int cut = (int) (mMaxLogSize - mOffset);
                try {
                    mLogAccess.seek(mOffset);
                    mLogAccess.write(msg, 0, cut);
                    mLogAccess.seek(HEADER_SIZE);
                    mLogAccess.write(msg, cut, msg.length - cut);
                    mLogAccess.write(END_OF_LOG);
                    writeOffset(msg.length - cut + HEADER_SIZE);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mLogAccess.seek(mOffset);
                    mLogAccess.write(msg);
                    mLogAccess.write(END_OF_LOG);
                    // Advances only by the record length, so from offset 7 a 50-byte record stores
                    // 57, leaving the marker to be overwritten next time.
                    writeOffset(mOffset + msg.length);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            // Reached on write errors too, since those are only printed, so every record reaching
            // this point returns to the pool.
            log.recycle();
        }

        private long readOffset() {
            long offset = 0;

            try {
                mLogAccess.seek(0);
                // readLine stops at the header's newline, so "000123" parses to 123; an empty file
                // gives null, which Long.valueOf rejects with NumberFormatException, caught below.
                offset = Long.valueOf(mLogAccess.readLine());
            } catch (IOException | NumberFormatException e) {
            }
            return offset;
        }

        /**
         * 这里实际写入的内容是存入的值+换行符
         * eg. writeOffset(1);
         * 文件内容:
         * 000001
         */
        private void writeOffset(long offset) {
            // Updated before the write, so the in-memory position moves on even if the header
            // write fails.
            mOffset = offset;

            try {
                mLogAccess.seek(0);
                // offset 最多是6 位
                String off = String.format(Locale.CHINA, "%06d\n", offset);
                // For offsets below 1000000 this is six digits plus '\n', exactly HEADER_SIZE
                // bytes, so the header never spills into record data.
                mLogAccess.write(off.getBytes());
            } catch (IOException e) {
            }
        }

        private String formatLog(Log log) {
            // [- 日期(年月日时分秒毫秒) level pid/thread_id tag: xxxx]
            mCalendar.setTimeInMillis(log.time);
            // Calendar months start at 0, hence MONTH + 1; pid and thread id are left-justified to
            // width 4, and a stack trace, when present, starts on its own line after the message.
            return String.format(Locale.CHINA, "- %04d/%02d/%02d-%02d:%02d:%02d.%03d %s %-4d/%-4d %s: %s%s\n",
                    mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(Calendar.DAY_OF_MONTH),
                    mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND),
                    mCalendar.get(Calendar.MILLISECOND),
                    Log.levelToString(log.level), sMyPid, log.tid, log.tag, log.msg,
                    (log.e == null ? "" : "\n" + android.util.Log.getStackTraceString(log.e)));
        }

        /**
         * Pooled record kept in a singly linked free list of at most MAX_POOL_SIZE entries;
         * POOL_LOCK guards it because obtain runs on logging threads while recycle runs on the
         * file loop.
         */
        public static class Log {
            private static final Object POOL_LOCK = new Object();
            private static Log sPool = null;
            private static int sPoolSize = 0;
            private static final int MAX_POOL_SIZE = 50;

            private Log mNext;

            public int level;
            public String tag;
            public String msg;
            public Throwable e;
            public long time;
            public long tid;

            /**
             * Pops the head of the free list when available, otherwise allocates; the popped
             * entry's link is cleared so it no longer references the pool.
             */
            public static Log obtain() {
                Log log = null;
                synchronized (POOL_LOCK) {
                    if (sPool != null) {
                        log = sPool;
                        sPool = log.mNext;
                        log.mNext = null;
                        sPoolSize--;
                    } else {
                        log = new Log();
                    }
                }
                return log;
            }

            /**
             * Fields are cleared before pooling so a pooled record holds no strings or throwables;
             * once 50 are pooled, further records are simply left for the garbage collector.
             */
            public void recycle() {
                clearForReuse();
                synchronized (POOL_LOCK) {
                    if (sPoolSize < MAX_POOL_SIZE) {
                        mNext = sPool;
                        sPool = this;
                        sPoolSize++;
                    }
                }
            }

            private void clearForReuse() {
                level = 0;
                tag = msg = null;
                e = null;
                time = tid = 0;
            }

            /**
             * Any value other than the five level constants maps to "?".
             */
            public static String levelToString(int level) {
                switch (level) {
                    case DEBUG:
                        return "D";
                    case ERROR:
                        return "E";
                    case INFO:
                        return "I";
                    case VERBOSE:
                        return "V";
                    case WARN:
                        return "W";

                }
                return "?";
            }
        }

    }

    /**
     * Holds the most recent records for an on-screen log view, always mutating the list on the
     * main thread: main-thread calls append directly, others are handed over through a Handler on
     * the main looper. A LogUi set with setLogUi receives the list and is told of each append and
     * each trim.
     */
    public static class UiLog implements Loggable, Handler.Callback {
        private static final int MAX_LOG_SIZE = 20;
        private static final int ADAJUST_LOG_SIZE = 5;
        private static final int MSG_POST_LOG = 1;

        /**
         * Volatile so the double-checked creation in getInstance publishes a fully built instance
         * to other threads.
         */
        private static volatile UiLog sSelf;

        /**
         * Null accepts every tag; otherwise only records whose tag equals it exactly are kept.
         */
        private final String mIntoTag;

        private LinkedList<Log> mLogs;
        private Handler mMainHandler;
        private Thread mMainThread;
        private LogUi mLogUi;

        public interface LogUi {
            void headerLogsRemoved(int size);

            void appendLog(Log log);

            void setLogs(List<Log> logs);
        }

        public static class Log {
            public int level;
            public String tag;
            public String msg;
            public Throwable e;
            public long time;
        }

        /**
         * Binds to the main looper explicitly, so the instance can be created from any thread.
         */
        private UiLog(String intoTag) {
            mLogs = new LinkedList<>();
            mIntoTag = intoTag;

            mMainHandler = new Handler(Looper.getMainLooper(), this);
            mMainThread = Looper.getMainLooper().getThread();
        }

        /**
         * Only the first call's tag is used; later calls return that same instance whatever tag
         * they pass.
         */
        public static UiLog getInstance(String intoTag) {
            if (sSelf != null) return sSelf;

            synchronized (UiLog.class) {
                if (sSelf == null) {
                    sSelf = new UiLog(intoTag);
                }
            }
            return sSelf;
        }

        @Override
        public void d(String tag, Throwable e, String msg) {
            if (mIntoTag == null || mIntoTag.equals(tag)) {
                postLog(DEBUG, tag, e, msg);
            }
        }

        @Override
        public void i(String tag, Throwable e, String msg) {
            if (mIntoTag == null || mIntoTag.equals(tag)) {
                postLog(INFO, tag, e, msg);
            }
        }

        @Override
        public void e(String tag, Throwable e, String msg) {
            if (mIntoTag == null || mIntoTag.equals(tag)) {
                postLog(ERROR, tag, e, msg);
            }
        }

        @Override
        public void w(String tag, Throwable e, String msg) {
            if (mIntoTag == null || mIntoTag.equals(tag)) {
                postLog(WARN, tag, e, msg);
            }
        }

        @Override
        public void v(String tag, Throwable e, String msg) {
            if (mIntoTag == null || mIntoTag.equals(tag)) {
                postLog(VERBOSE, tag, e, msg);
            }
        }

        private void postLog(int level, String tag, Throwable e, String msg) {
            Log log = new Log();
            log.level = level;
            log.e = e;
            log.tag = tag;
            log.msg = msg;
            log.time = System.currentTimeMillis();

            // Off-main-thread records are queued as messages, so they reach the list in the order
            // the handler receives them, after any main-thread records appended meanwhile.
            if (Thread.currentThread() == mMainThread) {
                appendLog(log);
            } else {
                mMainHandler.obtainMessage(MSG_POST_LOG, log).sendToTarget();
            }
        }

        private void appendLog(Log log) {
            mLogs.addLast(log);
            if (mLogUi != null) mLogUi.appendLog(log);

            // The UI sees the new record before trimming; when the list reaches 20, the 5 oldest
            // are removed, leaving 15, and the UI is told to drop the same 5 from its head.
            if (mLogs.size() >= MAX_LOG_SIZE) {
                for (int i = ADAJUST_LOG_SIZE - 1; i >= 0; i--) {
                    mLogs.removeFirst();
                }
                if (mLogUi != null) {
                    mLogUi.headerLogsRemoved(ADAJUST_LOG_SIZE);
                }
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // MSG_POST_LOG is the only message sent to this handler, so obj is always a Log.
            appendLog((Log) msg.obj);
            return true;
        }

        /**
         * Must be called on the main thread. The UI receives the live list itself, which keeps
         * changing with later appends and trims.
         */
        public void setLogUi(LogUi ui) {
            Util.throwIfNotMainThread();

            mLogUi = ui;
            if (mLogUi != null) {
                mLogUi.setLogs(mLogs);
            }
        }
    }

    /**
     * Receives text already formatted by L; the throwable may be null.
     */
    public interface Loggable {
        void d(String tag, Throwable e, String msg);

        void i(String tag, Throwable e, String msg);

        void e(String tag, Throwable e, String msg);

        void w(String tag, Throwable e, String msg);

        void v(String tag, Throwable e, String msg);
    }
}
