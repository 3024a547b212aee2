/*
 * Wraps a Method1_2 that declares two checked exception types, with its target and one argument,
 * in instances taken from a static pool. The base Closure is typed with Throwable, so run() casts
 * mMethod back to Method1_2 to declare just e1 and e2. As in the other arities, obtain fills
 * method, target and parameter holder, and run(p1) sets the argument before it delegates to run().
 * With PROFILE_DEBUG set, RunInfo records the start and finish of each run.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

/**
 *
 * @param <Target> 执行对象的类型
 * @param <Return> 执行函数的返回值，如果没有返回值，则使用{@link Void}表示
 * @param <e1> 执行函数抛出的第一个检查异常类型，如果未指定则使用{@link Throwable}表示
 * @param <e2> 执行函数抛出的第二个检查异常类型，如果未指定则使用{@link Throwable}表示
 * @see Closure
 */
public class Closure1_2<Target, Return, p1, e1 extends Throwable, e2 extends Throwable>
        extends Closure<Target, Return, Params1<p1>, Throwable> {

    private static final ClosurePool<Closure1_2> POOL = new ClosurePool<Closure1_2>() {
        @Override
        Closure1_2 create() {
            return new Closure1_2(this);
        }
    };

    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }

    // 构造对象方法区

    public static <Target, Return, p1, e1 extends Throwable, e2 extends Throwable>
    Closure1_2<Target, Return, p1, e1, e2> obtain(
            Method1_2<Target, Return, p1, e1, e2> method,
            Target target) {
        Closure1_2<Target, Return, p1, e1, e2> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mTarget = target;
        // An empty holder that pairs with run(p1), which fills the argument before the call.
        closure.mParam = Params1.obatin();
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, p1, e1 extends Throwable, e2 extends Throwable>
    Closure1_2<Target, Return, p1, e1, e2> obtain(
            Method1_2<Target, Return, p1, e1, e2> method,
            Target target,
            p1 p1
    ) {
        Closure1_2<Target, Return, p1, e1, e2> closure = POOL.obtain();
        closure.mParam = Params1.obatin(p1);
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    // 实现区

    private Closure1_2(ClosurePool pool) {
        super(pool);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Return run() throws e1, e2 {
        // Through the cast, the call is typed by Method1_2 with e1 and e2 as its exception
        // parameters, so this method's throws clause can be narrower than the base class's
        // Throwable.
        Method1_2<Target, Return, p1, e1, e2> method = (Method1_2<Target, Return, p1, e1, e2>) mMethod;
        try {
            if (PROFILE_DEBUG) {
                if (mRunInfo == null) {
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            return method.run(mTarget, mParam);
        } finally {
            if (PROFILE_DEBUG) {
                // This is in finally, so the finish is recorded even when the method throws e1 or
                // e2.
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }

    public Return run(p1 p1) throws e1, e2 {
        mParam.p1 = p1;
        return run();
    }
}
