/*
 * Runs a pooled Closure as a Task and ensures the closure is recycled by whichever of run and
 * cancel reaches it first, and never twice.
 */
package ashy.earl.common.closure;

import ashy.earl.common.task.Task;

/**
 * A {@link Task} that runs a closure once and then recycles it. A canceled task recycles its
 * closure without running it.
 */
public class ClosureTask extends Task {
    private volatile Closure<?, ?, ?, ?> mClosure;

    private ClosureTask(Closure<?, ?, ?, ?> closure) {
        mClosure = closure;
    }

    public static ClosureTask obatin(Closure<?, ?, ?, ?> closure) {
        return new ClosureTask(closure);
    }

    @Override
    public void run() {
        Closure<?, ?, ?, ?> closure;
        // run and onCancelLocked both take the closure under this task's monitor (cancel holds it
        // when calling onCancelLocked) and null the field, so the loser finds null and returns.
        synchronized (this) {
            closure = mClosure;
            mClosure = null;
        }
        if (closure == null) {
            return;
        }
        try {
            closure.run();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            closure.recycle();
        }
    }

    @Override
    protected void onCancelLocked() {
        super.onCancelLocked();
        if (mClosure != null) {
            mClosure.recycle();
            mClosure = null;
        }
    }

    @Override
    public String toString() {
        return "ClosureTask:" + mClosure;
    }
}
