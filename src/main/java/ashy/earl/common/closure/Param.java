/*
 * Base for reusable parameter bundles, whose mNext field lets a ParamPool hold idle instances as a
 * singly linked stack. obtain pops the head under the pool's lock, or calls create when the stack
 * is empty. recycle pushes an instance onto the head, but silently drops it once 50 are already
 * held.
 */
package ashy.earl.common.closure;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

public abstract class Param {
    protected Param mNext;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public abstract static class ParamPool<T extends Param> {
        private static final int MAX_POOL_SIZE = 50;

        private T mPool;
        private int mSize;

        protected ParamPool() {
        }

        @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
        abstract T create();

        public T obtain() {
            synchronized (this) {
                if (null != mPool) {
                    T p = mPool;
                    mPool = (T) p.mNext;
                    // Unlinks the param being handed out so it no longer points into the pool.
                    p.mNext = null;
                    mSize--;
                    return p;
                }
            }

            return create();
        }

        public void recycle(@NonNull Param p) {
            synchronized (this) {
                if (mSize >= MAX_POOL_SIZE) {
                    return;
                }

                p.mNext = mPool;
                mPool = (T) p;
                mSize++;
            }
        }
    }

    /**
     * 回收当前参数
     */
    public abstract void recycle();
}
