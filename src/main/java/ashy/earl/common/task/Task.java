/*
 * Records which loop item holds a posted task so cancel can take it back out. The loop and cancel
 * meet under mQueueLock: putInQueue refuses once the flag is set, and cancel clears mItem in the
 * same step that sets the flag, so a posting lands either before the cancel, and is found and
 * removed, or after it, and is refused.
 */
package ashy.earl.common.task;

/**
 * A unit of work posted to a {@link MessageLoop}. A canceled task is taken off its loop and
 * never runs.
 * <p>
 * Locks: putInQueue is called under the loop's lock, so it uses only mQueueLock, which is never
 * held while taking another lock. cancel calls removeItem with no lock of this task held.
 */
public abstract class Task implements Runnable {
    private final Object mQueueLock = new Object();
    /**
     * volatile so the unlocked checks in cancel and isCanceled see it; it is only written under
     * mQueueLock.
     */
    private volatile boolean mCanceled;
    /** The queue item while posted, null otherwise; guarded by mQueueLock. */
    private MessageLoop.LoopItem mItem;

    @Override
    public abstract void run();

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * onCancel runs first, while isCanceled() is still false, so an override (ApiTask's) still
     * does its work after its super call. Then the flag is set and onCancelLocked runs under this
     * task's monitor. Last the task leaves its loop's queue.
     */
    public void cancel() {
        if (mCanceled) {
            return;
        }
        onCancel();

        MessageLoop.LoopItem item;
        synchronized (this) {
            synchronized (mQueueLock) {
                // A second cancel that passed the unlocked check stops here, so onCancelLocked and
                // the removal happen once.
                if (mCanceled) {
                    return;
                }
                mCanceled = true;
                item = mItem;
                mItem = null;
            }
            onCancelLocked();
        }

        if (item != null) {
            MessageLoop loop = item.loop;
            // The item may have been run and reused for another task meanwhile.
            synchronized (loop) {
                if (item.task == this && item.loop == loop) {
                    loop.removeItem(item);
                }
            }
        }
    }

    /** Called by cancel before the task is marked canceled, without any lock held. */
    protected void onCancel() {
    }

    /** Called by cancel under this task's monitor, right after it is marked canceled. */
    protected void onCancelLocked() {
    }

    /**
     * Called by the loop: with the new item when posted, with null just before running.
     *
     * @return false when the task is canceled and must be neither queued nor run
     */
    boolean putInQueue(MessageLoop.LoopItem item) {
        synchronized (mQueueLock) {
            // This also covers the null call just before running, so a task canceled after posting
            // is not run.
            if (mCanceled) {
                return false;
            }
            mItem = item;
            return true;
        }
    }
}
