/*
 * Pairs a Method1_1 and its target with a one-argument holder, using instances from a static pool.
 * An obtain overload either binds the argument at once or leaves it to run(p1), which stores it in
 * mParam before calling run(). The base Closure is parameterised with e1 itself, so run() can call
 * mMethod directly and declare e1 without a cast. In PROFILE_DEBUG builds each run is timed
 * through a RunInfo that is dropped once the run ends.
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
public class Closure1_1<Target, Return, p1, e1 extends Throwable> extends Closure<Target, Return, Params1<p1>, e1> {

    private static final ClosurePool<Closure1_1> POOL = new ClosurePool<Closure1_1>() {
        @Override
        Closure1_1 create() {
            return new Closure1_1(this);
        }
    };

    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }

    // 构造对象方法区

    public static <Target, Return, p1, e1 extends Throwable> Closure1_1<Target, Return, p1, e1> obtain(
            Method1_1<Target, Return, p1, e1> method,
            Target target) {
        // The pool hands back either a recycled instance or one built by create() above, and every
        // field is then overwritten.
        Closure1_1<Target, Return, p1, e1> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mTarget = target;
        closure.mParam = Params1.obatin();
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, p1, e1 extends Throwable> Closure1_1<Target, Return, p1, e1> obtain(
            Method1_1<Target, Return, p1, e1> method,
            Target target,
            p1 p1
    ) {
        Closure1_1<Target, Return, p1, e1> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mTarget = target;
        closure.mParam = Params1.obatin(p1);
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    // 实现区

    private Closure1_1(ClosurePool pool) {
        super(pool);
    }

    @Override
    public Return run() throws e1 {
        try {
            if (PROFILE_DEBUG) {
                if (mRunInfo == null) {
                    // mRunInfo is null here when the closure is run again, because the finally
                    // block clears it after each run.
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

    public Return run(p1 p1) throws e1 {
        // The value stays in mParam after the call, so a later plain run() reuses it, and it
        // replaces any value bound in obtain.
        mParam.p1 = p1;
        return run();
    }
}
