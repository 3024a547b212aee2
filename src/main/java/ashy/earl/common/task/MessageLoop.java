/*
 * Runs posted tasks in order on whatever threads a MessagePump supplies, keeping two queues under
 * the loop's own monitor: a FIFO of tasks to run now, and a list of delayed tasks sorted by run
 * time. Posting methods link a pooled LoopItem into a queue and call the pump's wakeupLocked while
 * holding that monitor. The pump calls doInit once per thread, then calls doWork repeatedly; each
 * doWork unlinks one item, returns it to the pool and runs its task outside the lock. The pump
 * waits on this same object, so one monitor guards both the queues and the pump's wakeup state.
 */
package ashy.earl.common.task;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 1.说明
 * 按任务(Task)执行的消息循环，内部自己维护队列，
 * 可以运行在单个线程、多个线程或已有的 {@link Looper} 上。
 * <p>
 * 2.使用方法
 * (1)如果需要提供一个线程作为服务，需要调用如下方法
 * MessageLoop.prepare(name);
 * 之后 {@link MessagePump} 会一直循环调用 {@link MessagePump.Delegate#doWork()}，
 * {@link MessagePump.Delegate#doWork()} 会取出要运行的 {@link Task}
 * 并调用 {@link Task#run()} 运行Task。直到调用 {@link MessageLoop#quit()}
 * 退出循环。
 * <p>
 * post任务的代码位于
 * {@link MessageLoop#postTask(Task)}
 * {@link MessageLoop#postTaskDelayed(Task, long)}
 * {@link MessageLoop#postTaskAtTime(Task, long)}
 */

public class MessageLoop extends MessagePump.Delegate {
    private static final String TAG = "MessageLoop";

    /**
     * Marks an item as immediate, and removeItem uses it to tell which queue an item is in. doWork
     * also returns it when both queues are empty; it equals MessagePump.WEAK_UP_TIME_NEVER, so the
     * pump then waits for a wakeup.
     */
    private static final long RUN_AT_NOW = -1;

    /**
     * Set by doInit on each pump thread; current() checks it before looking for a Looper.
     */
    private static final ThreadLocal<MessageLoop> sThreadLocal = new ThreadLocal<>();
    /**
     * Maps each Android Looper to a single shared loop; guarded by its own monitor, not by any
     * loop.
     */
    private static final HashMap<Looper, MessageLoop> sLooperLoop = new HashMap<>();

    private final MessagePump mPump;

    /**
     * Queue node holding one posted task; while queued it sits in exactly one of the loop's two
     * lists.
     */
    static class LoopItem {
        /**
         * The pool is shared by all loops, so it has its own lock rather than a loop's monitor.
         */
        private static final Object POOL_LOCK = new Object();
        private static final int MAX_POOL_SIZE = 50;

        private static int sPoolSize = 0;
        private static LoopItem sPool;

        MessageLoop loop;
        Task task;
        LoopItem pre, next;
        long runAt;

        /**
         * Chains pooled items separately from pre and next, so pooling never rewrites queue links.
         */
        private LoopItem recycleLink;

        /**
         * Pops the pool's head, or allocates when the pool is empty; runAt, task and loop keep
         * values from the last use, so every caller sets them again.
         */
        static LoopItem obtain() {
            synchronized (POOL_LOCK) {
                if (sPool != null) {
                    LoopItem item = sPool;
                    sPool = sPool.recycleLink;
                    item.recycleLink = null;
                    sPoolSize--;
                    return item;
                } else {
                    return new LoopItem();
                }
            }
        }

        /**
         * Pushes the item onto the pool; once the pool holds 50 items, further ones are dropped
         * and left to the garbage collector. The caller must not touch the item afterwards.
         */
        void recycle() {
            synchronized (POOL_LOCK) {
                if (sPoolSize < MAX_POOL_SIZE) {
                    recycleLink = sPool;
                    sPool = this;
                    sPoolSize++;
                }
            }
        }
    }

    // DEBUG STUFF
    private static final HashMap<MessageLoop, RuntimeException> CREATE_STACK = new HashMap<>();

    /**
     * When set, every queue change logs the whole queue at verbose level through dumpTasksLocked.
     */
    private static boolean sDebugTask = false;

    public static void debugTask() {
        sDebugTask = true;
    }

    /**
     * Shared end marker whose links point to itself, so pre and next are never null and a list is
     * empty exactly when its head is NOTHING.
     */
    private static final LoopItem NOTHING = new LoopItem();

    static {
        NOTHING.pre = NOTHING;
        NOTHING.next = NOTHING;
    }

    /**
     * mTasks is the head and mTaskEnd the tail of the immediate FIFO; both are NOTHING together
     * when it is empty.
     */
    private LoopItem mTasks = NOTHING, mTaskEnd = NOTHING;
    /**
     * Head of the delayed list, kept in ascending runAt order so the head is always the earliest.
     */
    private LoopItem mDelayTasks = NOTHING;

    /**
     * Set once by quitAfterNowTasks; while set, postTask accepts only this task and postTaskAtTime
     * accepts none.
     */
    private Task mQuitTask;

    /**
     * Once true, doWork runs nothing more and every post is logged and dropped.
     */
    private boolean mQuiting = false;


    /**
     * On a pump thread this is the loop bound by doInit; otherwise, on a thread with an Android
     * Looper, it is that Looper's shared loop, created on first use; on a thread with neither it
     * is null.
     */
    @Nullable
    public static MessageLoop current() {
        MessageLoop loop = sThreadLocal.get();
        if (loop != null) {
            return loop;
        }

        return fromLooper(Looper.myLooper());
    }

    /**
     * @param looper 为空时返回null
     * @return 同一个looper始终返回同一个loop
     */
    @Nullable
    public static MessageLoop fromLooper(@Nullable Looper looper) {
        if (looper == null) {
            return null;
        }

        // The lookup and the put stay under one lock, so two threads asking for the same Looper
        // never create two loops.
        synchronized (sLooperLoop) {

            MessageLoop loop = sLooperLoop.get(looper);
            if (loop != null) {
                return loop;
            }

            MessagePump.LooperPump pump = new MessagePump.LooperPump(looper);
            loop = new MessageLoop(pump);
            // 放到sLooperLoop中以便共用同一个loop
            sLooperLoop.put(looper, loop);

            return loop;
        }
    }

    /**
     * @param name 线程名，不能为空
     * @return 运行在新线程上的loop
     */
    @NonNull
    public static MessageLoop prepare(String name) {
        // An empty name is rejected with NullPointerException as well.
        if (TextUtils.isEmpty(name)) {
            throw new NullPointerException("name is null!");
        }
        MessagePump.SingleThreadPump pump = new MessagePump.SingleThreadPump(name);
        return new MessageLoop(pump);
    }

    /**
     * @param name            线程名前缀
     * @param workThreadCount 工作线程个数
     * @return 运行在多个线程上的loop
     */
    @NonNull
    public static MessageLoop prepare(String name, int workThreadCount) {
        return new MessageLoop(new MessagePump.MultiThreadPump(name, workThreadCount));
    }

    /**
     * For the thread pumps, the workers may already be running before this returns; field
     * initialisers run before this body, so they start with empty queues.
     */
    public MessageLoop(MessagePump pump) {
        mPump = pump;
        pump.start(this);
    }

    /**
     * Called once on each pump thread before its first doWork; it binds this loop to the thread
     * and fails if the thread already belongs to another loop.
     */
    @Override
    void doInit(MessagePump pump) {
        // 进入这个线程中，所有的 MessageLoop.current()返回这个
        MessageLoop loop = sThreadLocal.get();
        if (loop != null) {
            throw new IllegalStateException("Current thread["
                    + Thread.currentThread()
                    + "has already attached loop["
                    + loop
                    + ",can 't attach another loop["
                    + this
                    + "!!!");
        }

        // 用来调试的栈
        synchronized (CREATE_STACK) {

            // Keeps, per loop, a chain of exceptions named after each thread that ran doInit,
            // newest first; with MultiThreadPump every worker adds one link. The key set is also
            // the loop list read by dumpAllLoops.
            RuntimeException oldStack = CREATE_STACK.get(this);
            RuntimeException newE;
            if (oldStack != null) {
                newE = new RuntimeException(Thread.currentThread().getName(), oldStack);
            } else {
                newE = new RuntimeException(Thread.currentThread().getName());
            }
            CREATE_STACK.put(this, newE);
        }

        sThreadLocal.set(this);
    }

    /**
     * Returns WEAK_UP_TIME_NOW while immediate items remain, otherwise the next delayed runAt, or
     * RUN_AT_NOW when nothing is left. Example: with immediate items A and B and a delayed item at
     * 500, taking A returns WEAK_UP_TIME_NOW and taking B returns 500.
     */
    @Override
    long doWork() {
        long result;
        LoopItem item;
        synchronized (this) {
            if (mQuiting) {
                return RUN_AT_NOW;
            }

            // 得到要运行的Task
            if (mTasks != NOTHING) {
                // Immediate items are always taken before delayed ones, even delayed ones already
                // due.
                item = mTasks;
                mTasks = mTasks.next;
                if (mTasks == NOTHING) {
                    mTaskEnd = NOTHING;

                    // 没有立即执行的任务了，返回下一个延迟任务的时间
                    result = (mDelayTasks != NOTHING) ? mDelayTasks.runAt : RUN_AT_NOW;
                } else {
                    result = MessagePump.WEAK_UP_TIME_NOW;
                }

                // 从队列中移除它
                mTasks.pre = NOTHING;
            } else if (mDelayTasks != NOTHING) {
                long uptime = SystemClock.uptimeMillis();
                item = mDelayTasks;
                // The head is not due yet, so nothing is removed and its time is returned for the
                // pump to sleep until.
                if (item.runAt > uptime) {
                    return item.runAt;
                }

                // 从队列中移除它
                mDelayTasks = mDelayTasks.next;
                mDelayTasks.pre = NOTHING;

                // The new head's time may already be past; the pumps treat that as a zero wait and
                // call doWork again.
                result = (mDelayTasks != NOTHING) ? mDelayTasks.runAt : RUN_AT_NOW;
            } else {
                return RUN_AT_NOW;
            }

            if (sDebugTask) {
                dumpTasksLocked("doWork");
            }
            // 断开链接并回收
            // Links are reset under the lock, so a removeItem from a cancel sees the item out of
            // the queue, and before recycling, because the pool may hand it out again at once.
            item.next = item.pre = NOTHING;
        }

        // Task在这里被调用
        Task task = item.task;

        // putInQueue(null) detaches the task before its item goes back to the pool, so a cancel
        // from another thread no longer reaches the item. The task runs only if it returns true.
        boolean run = task.putInQueue(null);
        // It is not touched after this.
        item.recycle();
        // Runs outside the loop's lock so other threads can post while a task runs.
        if (run) {
            task.run();
        }

        return result;
    }

    /**
     * 退出消息循环，之后不再执行任何任务
     */
    public synchronized void quit() {
        if (mQuiting) {
            return;
        }

        mQuiting = true;
        mPump.quitLocked();
    }

    /**
     * 等待当前最后一个Task执行完毕再退出
     */
    public void quitAfterNowTasks() {
        synchronized (this) {
            if (mQuitTask != null)
                return;
            mQuitTask = new Task() {
                @Override
                public void run() {
                    MessageLoop.this.quit();
                }
            };
        }

        postTask(mQuitTask);
    }

    public Task postTask(Task task) {
        LoopItem item = LoopItem.obtain();
        item.runAt = RUN_AT_NOW;
        item.task = task;
        item.loop = this;

        synchronized (this) {
            // 退出任务本身仍需入队
            if (mQuiting || (mQuitTask != null && task != mQuitTask)) {
                RuntimeException e = new RuntimeException("post task [" + task + " on a dead loop");
                Log.w(TAG, e.getMessage(), e);

                return task;
            }

            // A false return means the task must not run, so the fresh item goes straight back to
            // the pool.
            if (!task.putInQueue(item)) {
                Log.w(TAG, "post task [" + task + "] already canceled!!!");
                // 不需要运行
                item.recycle();
                return task;
            }

            // Appends at the tail; a non-empty head with a NOTHING tail would mean the two
            // pointers had fallen out of step.
            if (mTasks == NOTHING) {
                mTasks = mTaskEnd = item;
                item.pre = item.next = NOTHING;
            } else if (mTaskEnd != NOTHING) {
                mTaskEnd.next = item;
                item.pre = mTaskEnd;
                item.next = NOTHING;
                mTaskEnd = item;
            } else {
                throw new IllegalStateException("Something wrong!");
            }

            if (sDebugTask) {
                dumpTasksLocked("postTask");
            }

            // Always asks for an immediate wakeup; the pump ignores it when a wakeup at or before
            // now is already arranged.
            mPump.wakeupLocked(MessagePump.WEAK_UP_TIME_NOW, SystemClock.uptimeMillis());

            return task;
        }
    }

    /**
     * 延迟delayMillis毫秒后执行
     */
    public Task postTaskDelayed(Task task, long delayMillis) {
        // A zero or negative delay gives a time already past, so the task runs once the immediate
        // queue has drained.
        final long now = SystemClock.uptimeMillis();

        return postTaskAtTime(task, now + delayMillis, now);
    }

    /**
     * 在runAt时执行
     */
    public Task postTaskAtTime(Task task, long runAt) {
        // runAt is on the SystemClock.uptimeMillis scale, not wall-clock time.
        final long now = SystemClock.uptimeMillis();

        return postTaskAtTime(task, runAt, now);
    }

    private Task postTaskAtTime(Task task, long runAt, long now) {
        LoopItem item = LoopItem.obtain();
        item.runAt = runAt;
        item.task = task;
        item.loop = this;

        synchronized (this) {

            if (mQuiting || mQuitTask != null) {
                RuntimeException e = new RuntimeException("post task [" + task + " on a dead loop");
                Log.w(TAG, e.getMessage(), e);

                return task;
            }

            if (!task.putInQueue(item)) {
                Log.w(TAG, "post task [" + task + "] already canceled!!!");
                // 不需要运行
                item.recycle();
                return task;
            }

            if (mDelayTasks == NOTHING) {
                mDelayTasks = item;
                item.pre = item.next = NOTHING;
            } else {
                // Example: with queued times 100, 200, 200, an item at 150 goes between 100 and
                // the first 200, while one at 200 goes after both existing 200s, because only a
                // strictly smaller runAt stops the scan; equal times keep posting order.
                for (LoopItem i = mDelayTasks; ; i = i.next) {
                    if (runAt < i.runAt) {
                        if (mDelayTasks == i) {
                            mDelayTasks = item;
                            item.pre = NOTHING;

                            item.next = i;
                            i.pre = item;

                        } else {
                            // 插入到i之前
                            item.next = i;
                            item.pre = i.pre;

                            i.pre.next = item;
                            i.pre = item;
                        }

                        break;
                    } else if (i.next == NOTHING) {
                        i.next = item;
                        item.pre = i;
                        item.next = NOTHING;
                        break;
                    }
                }
            }

            if (sDebugTask) {
                dumpTasksLocked("postTaskAtTime");
            }

            // With immediate work queued the pump is woken now; otherwise it is asked for the
            // earliest delayed time, which is the new item's only if it became the head.
            if (mTasks != NOTHING) {
                mPump.wakeupLocked(MessagePump.WEAK_UP_TIME_NOW, now);
            } else {
                mPump.wakeupLocked(mDelayTasks.runAt, now);
            }

            return task;
        }
    }

    /**
     * for 调试用的
     */
    public static void dumpAllLoops(StringBuilder sb) {
        List<MessageLoop> loops;

        // 先复制一份，dump时不持有CREATE_STACK的锁
        synchronized (CREATE_STACK) {
            // The copy lets each dumpTasks take its own loop's lock without holding CREATE_STACK.
            loops = new ArrayList<>(CREATE_STACK.keySet());
        }

        for (MessageLoop ml : loops) {
            ml.dumpTasks(sb);
            sb.append('\n');
        }
    }

    /**
     * Lists immediate tasks, then delayed tasks with their remaining milliseconds (negative when
     * overdue), stopping a list once the builder passes 100 KiB, then appends the pump's own
     * state.
     */
    public void dumpTasks(StringBuilder sb) {
        synchronized (this) {
            sb.append("dumpTasks for ");
            sb.append(mPump);
            sb.append("-------\n");

            for (LoopItem item = mTasks; item != NOTHING; item = item.next) {
                sb.append("  ");
                sb.append(item.task.toString());
                sb.append('\n');

                if (sb.length() > (1024 * 100)) {
                    sb.append("\nToo many task, result too big!!!\n");
                    break;
                }
            }

            long now = SystemClock.uptimeMillis();
            for (LoopItem item = mDelayTasks; item != NOTHING; item = item.next) {
                sb.append("  [");
                sb.append(item.runAt - now);
                sb.append("ms] ");
                sb.append(item.task.toString());
                sb.append('\n');

                if (sb.length() > (1024 * 100)) {
                    sb.append("\nToo many task, result too big!!!\n");
                    break;
                }
            }

            // Re-requests the pump wakeup for the queue heads, the same request a post makes.
            if (mTasks != NOTHING) {
                mPump.wakeupLocked(MessagePump.WEAK_UP_TIME_NOW, now);
            } else if (mDelayTasks != NOTHING) {
                mPump.wakeupLocked(mDelayTasks.runAt, now);
            }

            mPump.dump(sb);
        }
    }

    private void dumpTasksLocked(String msg) {
        Log.v(TAG, "dumpTasks for " + mPump + "-" + msg + "---------------");

        for (LoopItem item = mTasks; item != NOTHING; item = item.next) {
            Log.v(TAG, "  " + item.task.toString());
        }

        long now = SystemClock.uptimeMillis();
        for (LoopItem item = mDelayTasks; item != NOTHING; item = item.next) {
            Log.v(TAG, "  [" + (item.runAt - now) + "ms] "
                    + item.task.toString());
        }
    }

    /**
     * Unlinks the item from the queue its runAt names, moving head and tail pointers past it, then
     * recycles it. A null item, or one already taken out by doWork or an earlier removal, leaves
     * everything untouched.
     */
    void removeItem(LoopItem item) {
        if (item == null)
            return;

        synchronized (this) {

            // A lone item also has both links at the end marker, but is still a list's head.
            if ((item.pre == NOTHING && item.next == NOTHING) && item != mTasks
                    && item != mDelayTasks) {
                // 已经不在队列中
                return;
            }

            if (item.runAt == RUN_AT_NOW) {
                if (item == mTasks) {
                    mTasks = item.next;
                }
                if (item == mTaskEnd) {
                    mTaskEnd = item.pre;
                }

                if (item.pre != NOTHING) {
                    item.pre.next = item.next;
                }
                if (item.next != NOTHING) {
                    item.next.pre = item.pre;
                }

            } else {

                if (item == mDelayTasks) {
                    mDelayTasks = item.next;
                }

                if (item.pre != NOTHING) {
                    item.pre.next = item.next;
                }
                if (item.next != NOTHING) {
                    item.next.pre = item.pre;
                }
            }

            if (sDebugTask) {
                dumpTasksLocked("removeItem");
            }
        }

        // Links are cleared before recycling so a reused item starts detached.
        item.pre = item.next = NOTHING;

        item.recycle();
    }
}
