/*
 * Binds a Method2_0 taking two arguments to a target, using instances from a static pool and a
 * Params2 holder. The three obtain overloads bind no argument, only the first, or both. The
 * matching run(p2) and run(p1, p2) overloads fill whatever was left open and then delegate to
 * run(). Unlike the other arities shown here, this class overrides recycle to give the instance
 * back to its own POOL. The exception type is RuntimeException, and PROFILE_DEBUG adds RunInfo
 * bookkeeping around each run.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

/**
 *
 * @param <Target> 执行对象的类型
 * @param <Return> 执行函数的返回值，如果没有返回值，则使用{@link Void}表示
 * @see Closure
 */
public class Closure2_0<Target, Return, p1, p2> extends Closure<Target, Return, Params2<p1, p2>, RuntimeException> {

    private static final ClosurePool<Closure2_0> POOL = new ClosurePool<Closure2_0>() {
        @Override
        Closure2_0 create() {
            return new Closure2_0(this);
        }
    };

    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }

    // 构造对象方法区

    public static <Target, Return, p1, p2> Closure2_0<Target, Return, p1, p2> obtain(
            Method2_0<Target, Return, p1, p2> method,
            Target target) {
        Closure2_0<Target, Return, p1, p2> closure = POOL.obtain();
        // Neither argument is bound yet, so a caller supplies both with run(p1, p2).
        closure.mParam = Params2.obatin();
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, p1, p2> Closure2_0<Target, Return, p1, p2> obtain(
            Method2_0<Target, Return, p1, p2> method,
            Target target,
            p1 p1
    ) {
        Closure2_0<Target, Return, p1, p2> closure = POOL.obtain();
        closure.mMethod = method;
        // Binds only the first argument; p2 starts as null and is meant to be set by run(p2).
        closure.mParam = Params2.obatin(p1, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, p1, p2> Closure2_0<Target, Return, p1, p2> obtain(
            Method2_0<Target, Return, p1, p2> method,
            Target target,
            p1 p1,
            p2 p2
    ) {
        Closure2_0<Target, Return, p1, p2> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params2.obatin(p1, p2);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    /**
     * Sends the instance back to this class's static POOL, which later obtain calls can hand out
     * again with new fields.
     */
    @Override
    public void recycle() {
        POOL.recycle(this);
    }

    // 实现区

    private Closure2_0(ClosurePool pool) {
        super(pool);
    }

    @Override
    public Return run() throws RuntimeException {
        try {
            if (PROFILE_DEBUG) {
                // The finally block below nulls mRunInfo, so a repeat run re-obtains it here.
                if (mRunInfo == null) {
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            return mMethod.run(mTarget, mParam);
        } finally {
            if (PROFILE_DEBUG) {
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }

    /**
     * Fills only the second slot. For example, obtain(m, t, "a") followed by run("b") calls m with
     * p1 "a" and p2 "b".
     */
    public Return run(p2 p2) {
        mParam.p2 = p2;
        return run();
    }

    public Return run(p1 p1, p2 p2) {
        // Both slots are overwritten, which replaces any argument bound in obtain.
        mParam.p1 = p1;
        mParam.p2 = p2;
        return run();
    }
}
