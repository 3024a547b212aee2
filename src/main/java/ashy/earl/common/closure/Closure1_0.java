/*
 * Binds a Method1_0 that takes one argument to a target object, reusing instances from a static
 * pool instead of constructing new ones. A caller gets an instance from one of the obtain
 * overloads, which fill the inherited fields mMethod, mTarget and mParam, and then calls run() or
 * run(p1). run(p1) writes its argument into the shared holder and then delegates to run(). When
 * PROFILE_DEBUG is set, run() brackets the call with RunInfo start and finish. The exception type
 * is RuntimeException, so no checked exception is declared.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

/**
 *
 * @param <Target> 执行对象的类型
 * @param <Return> 执行函数的返回值，如果没有返回值，则使用{@link Void}表示
 * @see Closure
 */
public class Closure1_0<Target, Return, p1> extends Closure<Target, Return, Params1<p1>, RuntimeException> {

    private static final ClosurePool<Closure1_0> POOL = new ClosurePool<Closure1_0>() {
        @Override
        Closure1_0 create() {
            return new Closure1_0(this);
        }
    };

    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }

    // 构造对象方法区

    public static <Target, Return, p1> Closure1_0<Target, Return, p1> obtain(
            Method1_0<Target, Return, p1> method,
            Target target) {
        Closure1_0<Target, Return, p1> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mTarget = target;
        // The holder gets no value here, so the argument is expected to arrive later through
        // run(p1).
        closure.mParam = Params1.obatin();
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, p1> Closure1_0<Target, Return, p1> obtain(
            Method1_0<Target, Return, p1> method,
            Target target,
            p1 p1
    ) {
        Closure1_0<Target, Return, p1> closure = POOL.obtain();
        closure.mParam = Params1.obatin(p1);
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    // 实现区

    private Closure1_0(ClosurePool pool) {
        super(pool);
    }

    @Override
    public Return run() throws RuntimeException {
        try {
            if (PROFILE_DEBUG) {
                // The finally block below clears mRunInfo after every run, so a second run of the
                // same closure obtains a fresh RunInfo here.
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

    public Return run(p1 p1) {
        mParam.p1 = p1;
        return run();
    }
}
