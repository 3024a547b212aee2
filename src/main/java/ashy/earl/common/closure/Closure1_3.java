/*
 * Pooled closure for a one-argument Method1_3 that can throw three checked exception types. obtain
 * takes an instance from the static POOL and fills mParam, mMethod and mTarget, and the order of
 * these assignments does not matter. A caller can run it with run(), using whatever argument is in
 * the holder, or with run(p1), which overwrites the holder first. run() casts the stored method
 * back to Method1_3 so that it throws e1, e2 and e3 instead of the base class's Throwable. In
 * PROFILE_DEBUG builds it brackets the call with RunInfo start and finish.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

/**
 *
 * @param <Target> 执行对象的类型
 * @param <Return> 执行函数的返回值，如果没有返回值，则使用{@link Void}表示
 * @param <e1> 执行函数抛出的第一个检查异常类型，如果未指定则使用{@link Throwable}表示
 * @param <e2> 执行函数抛出的第二个检查异常类型，如果未指定则使用{@link Throwable}表示
 * @param <e3> 执行函数抛出的第三个检查异常类型，如果未指定则使用{@link Throwable}表示
 * @see Closure
 */
public class Closure1_3<Target, Return, p1, e1 extends Throwable, e2 extends Throwable, e3 extends Throwable>
        extends Closure<Target, Return, Params1<p1>, Throwable> {

    private static final ClosurePool<Closure1_3> POOL = new ClosurePool<Closure1_3>() {
        @Override
        Closure1_3 create() {
            return new Closure1_3(this);
        }
    };

    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }

    // 构造对象方法区

    public static <Target, Return, p1, e1 extends Throwable, e2 extends Throwable, e3 extends Throwable>
    Closure1_3<Target, Return, p1, e1, e2, e3> obtain(
            Method1_3<Target, Return, p1, e1, e2, e3> method,
            Target target
    ) {
        Closure1_3<Target, Return, p1, e1, e2, e3> closure = POOL.obtain();
        // Leaves the argument unbound, so it must be supplied through run(p1) before the method
        // can see a value.
        closure.mParam = Params1.obatin();
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, p1, e1 extends Throwable, e2 extends Throwable, e3 extends Throwable>
    Closure1_3<Target, Return, p1, e1, e2, e3> obtain(
            Method1_3<Target, Return, p1, e1, e2, e3> method,
            Target target,
            p1 p1
    ) {
        Closure1_3<Target, Return, p1, e1, e2, e3> closure = POOL.obtain();
        closure.mParam = Params1.obatin(p1);
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    // 实现方法区

    private Closure1_3(ClosurePool pool) {
        super(pool);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Return run() throws e1, e2, e3 {
        // The cast restores the method's three exception parameters, which the base class loses by
        // being typed with Throwable.
        Method1_3<Target, Return, p1, e1, e2, e3> method = (Method1_3<Target, Return, p1, e1, e2, e3>) mMethod;
        try {
            if (PROFILE_DEBUG) {
                if (mRunInfo == null) {
                    // A closure that has already run once has a null mRunInfo, so a new one is
                    // obtained for this run.
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            return method.run(mTarget, mParam);
        } finally {
            if (PROFILE_DEBUG) {
                // Setting the field to null after finishing keeps a later run from calling
                // runStart twice on the same RunInfo.
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }

    public Return run(p1 p1) throws e1, e2, e3 {
        mParam.p1 = p1;
        return run();
    }
}
