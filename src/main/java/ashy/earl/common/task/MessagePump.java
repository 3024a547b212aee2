/*
 * Drives a Delegate on threads: each pump calls doInit once per thread, then calls doWork
 * repeatedly and uses its result to call again at once, sleep until a time, or wait for a wakeup.
 * SingleThreadPump uses one dedicated thread, MultiThreadPump several threads sharing the same
 * delegate, and LooperPump posts messages to an existing Android Looper. Every pump synchronizes
 * on the delegate object, so methods ending in Locked must be called with its monitor held, and
 * all waits and notifyAll calls use that monitor. Times are SystemClock.uptimeMillis values; each
 * pump's mWeakupTime records the earliest wakeup already arranged, Long.MAX_VALUE meaning none.
 */
package ashy.earl.common.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.StringBuilderPrinter;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class MessagePump {
    /**
     * Negative sentinels; real wakeup times are non-negative uptimes, so any other negative doWork
     * result is rejected with IllegalStateException.
     */
    protected static final long WEAK_UP_TIME_NOW = -2;
    protected static final long WEAK_UP_TIME_NEVER = -1;

    protected Delegate mDelegate;

    /**
     * doWork handles at most one unit of work and returns WEAK_UP_TIME_NOW, WEAK_UP_TIME_NEVER, or
     * the uptime when work is next due.
     */
    abstract static class Delegate {
        abstract void doInit(MessagePump pump);

        abstract long doWork();
    }

    /**
     * Overrides call this first, so mDelegate is set before any thread or message reads it.
     */
    @CallSuper
    void start(@NonNull Delegate delegate) {
        mDelegate = delegate;
    }

    abstract void quitLocked();

    abstract void wakeupLocked(long wakeupTime, long now);

    /**
     * Example: a wakeup time of 1500 read at uptime 1000 gives "500ms later"; an overdue time
     * gives a negative count.
     */
    static String getTimeString(long wakeup_time) {
        if (wakeup_time == WEAK_UP_TIME_NEVER || wakeup_time == Long.MAX_VALUE) {
            return "never";
        }

        if (wakeup_time == WEAK_UP_TIME_NOW) {
            return "now";
        }

        return (wakeup_time - SystemClock.uptimeMillis()) + "ms later";
    }

    public void dump(StringBuilder sb) {
        // to be override
    }

    static class SingleThreadPump extends MessagePump implements Runnable {
        private static final String TAG = "SingleThreadPump";

        private final Thread mThread;

        private long mWeakupTime = Long.MAX_VALUE;

        private boolean mQuiting;

        public SingleThreadPump(String name) {
            mThread = new Thread(this, name);
        }

        @Override
        void start(@NonNull Delegate delegate) {
            super.start(delegate);

            mThread.start();
        }

        /**
         * On the pump thread: doInit once, then alternates doWork with a wait until quit is seen.
         */
        @Override
        public void run() {
            final Delegate delegate = mDelegate;

            delegate.doInit(this);

            while (true) {
                synchronized (delegate) {
                    if (mQuiting) {
                        break;
                    }
                    // Reset before doWork, so a wakeupLocked made during doWork, by another thread
                    // or by the running task, lowers it again and is not lost.
                    mWeakupTime = Long.MAX_VALUE;
                }

                long nextWakeup = delegate.doWork();

                // The wait is recomputed each time wait returns, whether from notifyAll, a timeout
                // or a spurious wakeup.
                for (; ; ) {

                    long waitTime;
                    long now = SystemClock.uptimeMillis();
                    synchronized (delegate) {
                        if (mQuiting) {
                            return;
                        }

                        if (nextWakeup == WEAK_UP_TIME_NOW) {
                            // 重新运行一次
                            break;
                        }

                        // Nothing queued: wait without limit unless a wakeup arrived while doWork
                        // ran.
                        if (nextWakeup == WEAK_UP_TIME_NEVER) {
                            waitTime = (mWeakupTime == Long.MAX_VALUE) ? Long.MAX_VALUE
                                    : mWeakupTime - now;
                        } else if (nextWakeup < 0) {
                            throw new IllegalStateException("nextWakeup < 0 : " + nextWakeup);
                        } else if (nextWakeup < mWeakupTime) {
                            waitTime = nextWakeup - now;
                            mWeakupTime = nextWakeup;
                        } else { // nextWakeup >= mWeakupTime
                            waitTime = mWeakupTime - now;
                        }

                        try {
                            if (waitTime == Long.MAX_VALUE) {
                                delegate.wait();
                            } else if (waitTime > 0) {
                                delegate.wait(waitTime);
                            } else {
                                break;
                            }
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                } // end for(;;)
            }
        }

        @Override
        void quitLocked() {
            // notifyAll wakes the thread from wait so it sees mQuiting and returns without another
            // doWork.
            mQuiting = true;
            mDelegate.notifyAll();
        }

        @Override
        void wakeupLocked(long wakeupTime, long now) {
            if (mQuiting) {
                Log.w(TAG, "" + mThread + " wakeupLocked after quiting!!!");
                return;
            }

            if (wakeupTime == WEAK_UP_TIME_NEVER) {
                return;
            }

            if (wakeupTime == WEAK_UP_TIME_NOW) {
                wakeupTime = now;
            }

            // Only a time earlier than the one already arranged needs a notify; later ones are
            // seen when the thread recomputes after doWork.
            if (wakeupTime < mWeakupTime) {
                mWeakupTime = wakeupTime;
                mDelegate.notifyAll();
            }
        }

        @Override
        public void dump(StringBuilder sb) {
            sb.append("  pump mWeakupTime:");
            sb.append(getTimeString(mWeakupTime));
            sb.append('\n');
        }

        @Override
        public String toString() {
            return "threadPump-" + mThread.getName();
        }
    }

    static class LooperPump extends MessagePump implements Handler.Callback {
        private static final String TAG = "LooperPump";
        private static final int MSG_RUN_TASK = 123456;
        /**
         * Milliseconds one handleMessage may keep calling doWork before yielding the Looper.
         */
        private static final long MAX_RUN_TIME = 3;

        private static final int MAX_MSG_COUNT = 50; // 最多允许的peding msg个数

        private final Handler mHandler;

        /**
         * Atomic because handleMessage decrements it outside the delegate's lock, while
         * wakeupLocked increments it under that lock.
         */
        private AtomicInteger mMsgCount = new AtomicInteger();

        private long mWeakupTime = Long.MAX_VALUE;

        private boolean mQuiting;

        LooperPump(Looper looper) {
            mHandler = new Handler(looper, this);
        }

        @Override
        public boolean handleMessage(Message msg) {
            mMsgCount.decrementAndGet();

            final Delegate delegate = mDelegate;
            long start = SystemClock.uptimeMillis();

            while (true) {
                synchronized (delegate) {
                    if (mQuiting) {
                        return true;
                    }

                    // The recorded wakeup is cleared only once due, so a later wakeup already sent
                    // keeps blocking duplicate messages for the same or later times.
                    if (mWeakupTime <= start) {
                        mWeakupTime = Long.MAX_VALUE;
                    }
                }

                long nextWakeup = delegate.doWork();

                // Queues are empty, so no message is sent; the next post sends one.
                if (nextWakeup == WEAK_UP_TIME_NEVER) {
                    return true;
                }

                long now = SystemClock.uptimeMillis();
                if (nextWakeup == WEAK_UP_TIME_NOW) {
                    if ((now - start) < MAX_RUN_TIME) {
                        continue;
                    }

                    nextWakeup = now;
                } else if (nextWakeup < 0) {
                    throw new IllegalStateException("nextWakeup < 0 : " + nextWakeup);
                }

                synchronized (delegate) {
                    wakeupLocked(nextWakeup, now);
                }

                return true;
            }
        }

        @Override
        public void dump(StringBuilder sb) {
            sb.append("  pump mWeakupTime:");
            sb.append(getTimeString(mWeakupTime));
            sb.append('\n');

            mHandler.getLooper().dump(new StringBuilderPrinter(sb), "   ");
        }

        @Override
        void quitLocked() {
            mQuiting = true;
            // Pending run messages are dropped, and any already running returns on its next
            // mQuiting check.
            mHandler.removeMessages(MSG_RUN_TASK);
        }

        @Override
        void wakeupLocked(long wakeupTime, long now) {
            if (mQuiting) {
                Log.w(TAG, "" + mHandler.getLooper().getThread() + " wakeupLocked after quiting!!!");
                return;
            }

            if (wakeupTime == WEAK_UP_TIME_NEVER) {
                return;
            }

            if (wakeupTime == WEAK_UP_TIME_NOW) {
                // A message already due will call doWork, so no second one is sent.
                if (mWeakupTime <= now) {
                    return;
                }

                mWeakupTime = now;

                // Once the count passes 50, every pending run message is removed and the count
                // restarts at zero before this one is sent, bounding how many pile up on the
                // Looper.
                if (mMsgCount.incrementAndGet() > MAX_MSG_COUNT) {
                    mMsgCount.set(0);
                    mHandler.removeMessages(MSG_RUN_TASK);
                }

                mHandler.sendEmptyMessageAtTime(MSG_RUN_TASK, now);
            } else if (wakeupTime < mWeakupTime) {
                mWeakupTime = wakeupTime;

                if (mMsgCount.incrementAndGet() > MAX_MSG_COUNT) {
                    mMsgCount.set(0);
                    mHandler.removeMessages(MSG_RUN_TASK);
                }

                mHandler.sendEmptyMessageAtTime(MSG_RUN_TASK, wakeupTime);
            }
        }

        @Override
        void start(@NonNull Delegate delegate) {
            super.start(delegate);

            // On the Looper's own thread doInit runs at once; otherwise it is posted at the front
            // of the queue so it precedes any run message.
            if (mHandler.getLooper() == Looper.myLooper()) {
                delegate.doInit(this);
            } else {
                // 让doInit先运行
                mHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        delegate.doInit(LooperPump.this);
                    }
                });
            }
        }

        @Override
        public String toString() {
            return "looperPump-" + mHandler.getLooper().getThread().getName();
        }
    }

    /**
     * Runs the same loop as SingleThreadPump on several threads that share one mWeakupTime;
     * notifyAll wakes them all, each calls doWork, and those that find nothing go back to waiting.
     */
    public static class MultiThreadPump extends MessagePump implements Runnable {
        private static final String TAG = "MultiThreadPump";

        private final Thread[] mThreads;

        private long mWeakupTime = Long.MAX_VALUE;

        private boolean mQuiting;

        public MultiThreadPump(String name, int threadCount) {
            mThreads = new Thread[threadCount];
            for (int i = 0; i < threadCount; i++) {
                // Threads are named with the given prefix plus _0, _1 and so on.
                mThreads[i] = new Thread(this, name + "_" + i);
            }
        }

        @Override
        void start(@NonNull Delegate delegate) {
            super.start(delegate);

            for (Thread t : mThreads) {
                t.start();
            }
        }

        @Override
        void quitLocked() {
            mQuiting = true;
            mDelegate.notifyAll();
        }

        @Override
        void wakeupLocked(long wakeupTime, long now) {
            if (mQuiting) {
                Log.w(TAG, "" + mThreads[0] + " wakeupLocked after quiting!!!");
                return;
            }

            if (wakeupTime == WEAK_UP_TIME_NEVER) {
                return;
            }

            if (wakeupTime == WEAK_UP_TIME_NOW) {
                wakeupTime = now;
            }

            if (wakeupTime < mWeakupTime) {
                mWeakupTime = wakeupTime;
                mDelegate.notifyAll();
            }
        }

        public int getThreadCount() {
            return mThreads.length;
        }

        @Override
        public void run() {
            final Delegate delegate = mDelegate;

            // Each worker runs doInit on itself, so every worker thread is bound to the same
            // delegate.
            delegate.doInit(this);

            while (true) {
                synchronized (delegate) {
                    if (mQuiting) {
                        break;
                    }
                    mWeakupTime = Long.MAX_VALUE;
                }

                long nextWakeup = delegate.doWork();

                for (; ; ) {

                    long waitTime;
                    long now = SystemClock.uptimeMillis();
                    synchronized (delegate) {
                        if (mQuiting) {
                            return;
                        }

                        if (nextWakeup == WEAK_UP_TIME_NOW) {
                            // 重新运行一次
                            break;
                        }

                        if (nextWakeup == WEAK_UP_TIME_NEVER) {
                            waitTime = (mWeakupTime == Long.MAX_VALUE) ? Long.MAX_VALUE
                                    : mWeakupTime - now;
                        } else if (nextWakeup < 0) {
                            throw new IllegalStateException("nextWakeup < 0 : " + nextWakeup);
                        } else if (nextWakeup < mWeakupTime) {
                            waitTime = nextWakeup - now;
                            mWeakupTime = nextWakeup;
                        } else { // nextWakeup >= mWeakupTime
                            waitTime = mWeakupTime - now;
                        }

                        try {
                            if (waitTime == Long.MAX_VALUE) {
                                delegate.wait();
                            } else if (waitTime > 0) {
                                delegate.wait(waitTime);
                            } else {
                                break;
                            }
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                } // end for(;;)
            }
        }

        @Override
        public void dump(StringBuilder sb) {
            sb.append("  pump mWeakupTime:");
            sb.append(getTimeString(mWeakupTime));
            sb.append('\n');
        }

        @Override
        public String toString() {
            return "ThreadsPump-" + mThreads[0].getName();
        }
    }
}
