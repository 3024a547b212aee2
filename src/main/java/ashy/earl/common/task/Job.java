/*
 * Base for an asynchronous unit of work whose state starts at created, becomes started on start,
 * and ends in one of three finished states: ok, error or cancel. A subclass begins its work in
 * onStart and ends it with one finishWith call. That call stores the state, adds a closing mark to
 * the MarkTracker and logs the trace when MarkTracker.shouldLog allows; a second finish throws.
 * start, the finish calls and the cancel calls must run on the thread that constructed the job.
 * Tasks registered with trackTask are kept by handle so they can be cancelled one at a time or all
 * together.
 */
package ashy.earl.common.task;

import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.CallSuper;

/**
 * 带有清晰生命周期的任务，适用于异步操作。
 */
public abstract class Job {
    protected MarkTracker mTracker;
    /**
     * Maps task handles to tasks until a task is untracked, cancelled through cancelTask, or
     * cleared by cancelAllTrackedTask.
     */
    private SparseArray<Task> mTrackedTasks = new SparseArray<>();
    private int mState = STATE_CREATED;
    private final String mTrackName;
    private final Thread mCreateThread;
    /**
     * Stack trace captured by the finishing call. A later call that checks for a finished job
     * throws with it as the cause, pointing at where the job first finished.
     */
    private RuntimeException mFinishTrack;

    public static final int STATE_CREATED = 1;
    public static final int STATE_STARTED = 2;
    public static final int STATE_FINISH_WITH_OK = 3;
    public static final int STATE_FINISH_WITH_ERROR = 4;
    public static final int STATE_FINISH_WITH_CANCEL = 5;

    public Job(String trackName) {
        mTrackName = trackName;
        mTracker = new MarkTracker(trackName);
        mTracker.addMark("job-create");
        mCreateThread = Thread.currentThread();
    }

    public MarkTracker getTracker() {
        return mTracker;
    }

    private void throwIfNotCreaterThread() {
        if (Thread.currentThread() == mCreateThread) {
            return;
        }

        throw new IllegalAccessError(
                "This method must access in creater thread[" + mCreateThread + "], " + "current is: " + Thread
                        .currentThread());
    }

    private void throwIfFinished() {
        if (mState == STATE_FINISH_WITH_CANCEL || mState == STATE_FINISH_WITH_ERROR || mState == STATE_FINISH_WITH_OK) {
            if (mFinishTrack != null) {
                throw new RuntimeException("Job already finished!", mFinishTrack);
            } else {
                throw new IllegalAccessError("Job already finished!");
            }
        }
    }

    protected synchronized void trackTask(int handle, Task task) {
        // Null and already cancelled tasks are ignored before the finished check, so they never
        // cause a throw. This method does not require the creator thread.
        if (task == null || task.isCanceled()) {
            return;
        }
        throwIfFinished();

        mTrackedTasks.put(handle, task);
    }

    protected synchronized void untrackTask(int handle) {
        Log.d("jdoe", "untrackTask() called with: taskId = [" + handle + "]");
        mTrackedTasks.delete(handle);
    }

    protected synchronized void cancelTask(int handle) {
        throwIfNotCreaterThread();

        Task task = mTrackedTasks.get(handle);
        if (task != null) {
            task.cancel();
            mTrackedTasks.delete(handle);
        }
    }

    /**
     * 只能调用一次，重复调用会抛出异常；已结束的任务直接忽略
     */
    public final void start() {
        throwIfNotCreaterThread();
        // A job finished before start, for example by finishWithCancel, is left alone and onStart
        // is never called. A second start on a started job throws.
        if (isFinished()) {
            return;
        }

        if (mState != STATE_CREATED) {
            throw new IllegalAccessError("already started! - " + mState);
        }

        // State is set before onStart so that a finish called synchronously from onStart is not
        // overwritten afterwards.
        mState = STATE_STARTED;
        onStart();
    }

    protected abstract void onStart();

    protected void finishWithOk(String markTitle) {
        finishWithOk(markTitle, "");
    }

    protected void finishWithOk(String markTitle, String headTitle) {
        throwIfNotCreaterThread();
        throwIfFinished();
        // Created only to capture this call's stack for throwIfFinished.
        mFinishTrack = new RuntimeException();

        mState = STATE_FINISH_WITH_OK;
        mTracker.addMark(markTitle);
        mTracker.finish(markTitle);

        if (MarkTracker.shouldLog()) {
            mTracker.logTracker(headTitle);
        }
    }

    protected void finishWithError(String markTitle) {
        finishWithError(markTitle, "");
    }

    protected void finishWithError(String markTitle, String headTitle) {
        throwIfNotCreaterThread();
        throwIfFinished();
        mFinishTrack = new RuntimeException();

        mState = STATE_FINISH_WITH_ERROR;
        mTracker.addMark(markTitle);
        mTracker.finish(markTitle);

        if (MarkTracker.shouldLog()) {
            // Error finishes, like cancel ones, log through the error-level path of logTracker.
            mTracker.logTracker(headTitle, true);
        }
    }

    protected void finishWithCancel(String markTitle) {
        finishWithCancel(markTitle, "");
    }

    @CallSuper
    protected void finishWithCancel(String markTitle, String headTitle) {
        throwIfNotCreaterThread();
        throwIfFinished();
        mFinishTrack = new RuntimeException();

        mState = STATE_FINISH_WITH_CANCEL;
        mTracker.addMark(markTitle);
        mTracker.finish(markTitle);

        if (MarkTracker.shouldLog()) {
            mTracker.logTracker(headTitle, true);
        }
    }

    protected void addMark(String mark) {
        mTracker.addMark(mark);
    }

    protected void addSubMarkTracker(MarkTracker subTracker) {
        mTracker.addSubMarkTracker(subTracker);
    }

    public int getState() {
        return mState;
    }

    public boolean isFinished() {
        return mState == STATE_FINISH_WITH_CANCEL || mState == STATE_FINISH_WITH_ERROR
                || mState == STATE_FINISH_WITH_OK;
    }

    protected synchronized void cancelAllTrackedTask() {
        throwIfNotCreaterThread();
        // Throws on a finished job, so tracked tasks must be cancelled before finishWithCancel is
        // called.
        throwIfFinished();
        mTracker.addMark("cancel-all-tracked-tasks");
        if (mTrackedTasks.size() == 0) {
            return;
        }

        int size = mTrackedTasks.size();
        // Cancels by index and clears once afterwards, because deleting inside the loop would
        // shift the indices that valueAt reads.
        for (int i = 0; i < size; i++) {
            Task task = mTrackedTasks.valueAt(i);
            if (task != null) {
                task.cancel();
            }
        }

        mTrackedTasks.clear();
    }
}
