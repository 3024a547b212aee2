/*
 * Pools closures for a Method2_1 that takes two arguments and may throw one checked exception
 * type, e1. An obtain overload binds zero, one or two arguments into a Params2 holder, and the run
 * overloads fill the remaining slots before they call run(). Because the base Closure is typed
 * with e1, run() calls mMethod directly and passes e1 through to the caller. The holder keeps what
 * run(p2) or run(p1, p2) writes, so those values remain for later plain run() calls. With
 * PROFILE_DEBUG set, RunInfo brackets each run.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

/**
 *
 * @param <Target> 执行对象的类型
 * @param <Return> 执行函数的返回值，如果没有返回值，则使用{@link Void}表示
 * @param <e1> 执行函数抛出的第一个检查异常类型，如果未指定则使用{@link Throwable}表示
 * @see Closure
 */
public class Closure2_1<Target, Return, p1, p2, e1 extends Throwable>
        extends Closure<Target, Return, Params2<p1, p2>, e1> {

    private static final ClosurePool<Closure2_1> POOL = new ClosurePool<Closure2_1>() {
        @Override
        Closure2_1 create() {
            return new Closure2_1(this);
        }
    };

    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }

    // 构造对象方法区

    public static <Target, Return, p1, p2, e1 extends Throwable>
    Closure2_1<Target, Return, p1, p2, e1> obtain(
            Method2_1<Target, Return, p1, p2, e1> method,
            Target target) {
        Closure2_1<Target, Return, p1, p2, e1> closure = POOL.obtain();
        // With no argument bound, the caller must use run(p1, p2) or set both through other code
        // before run().
        closure.mParam = Params2.obatin();
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, p1, p2, e1 extends Throwable>
    Closure2_1<Target, Return, p1, p2, e1> obtain(
            Method2_1<Target, Return, p1, p2, e1> method,
            Target target,
            p1 p1
    ) {
        Closure2_1<Target, Return, p1, p2, e1> closure = POOL.obtain();
        // The second argument starts as null and is expected from run(p2).
        closure.mParam = Params2.obatin(p1, null);
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, p1, p2, e1 extends Throwable>
    Closure2_1<Target, Return, p1, p2, e1> obtain(
            Method2_1<Target, Return, p1, p2, e1> method,
            Target target,
            p1 p1,
            p2 p2
    ) {
        Closure2_1<Target, Return, p1, p2, e1> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params2.obatin(p1, p2);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    // 实现区

    private Closure2_1(ClosurePool pool) {
        super(pool);
    }

    @Override
    public Return run() throws e1 {
        try {
            if (PROFILE_DEBUG) {
                if (mRunInfo == null) {
                    // Needed on every run after the first, because the finally block below sets
                    // mRunInfo to null.
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            return mMethod.run(mTarget, mParam);
        } finally {
            if (PROFILE_DEBUG) {
                // In finally, so the finish is recorded even when the method throws e1.
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }

    /**
     * Only p2 changes; p1 keeps what obtain bound. For example, obtain(m, t, 1) and then run(2)
     * calls m with 1 and 2.
     */
    public Return run(p2 p2) throws e1 {
        mParam.p2 = p2;
        return run();
    }

    public Return run(p1 p1, p2 p2) throws e1 {
        mParam.p1 = p1;
        mParam.p2 = p2;
        return run();
    }
}
