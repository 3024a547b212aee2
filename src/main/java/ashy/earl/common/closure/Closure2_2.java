/*
 * Holds a Method2_2 that takes two arguments and declares two checked exception types, together
 * with its target and argument holder, in instances reused through a static pool. The obtain
 * overloads bind no argument, the first only, or both. run(p2) and run(p1, p2) write the missing
 * slots into the shared Params2 before they call run(). The base Closure is typed with Throwable,
 * so run() casts mMethod back to Method2_2 in order to declare only e1 and e2. PROFILE_DEBUG wraps
 * each run in RunInfo start and finish, and the RunInfo is released afterwards.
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
public class Closure2_2<Target, Return, p1, p2, e1 extends Throwable, e2 extends Throwable>
        extends Closure<Target, Return, Params2<p1, p2>, Throwable> {

    private static final ClosurePool<Closure2_2> POOL = new ClosurePool<Closure2_2>() {
        @Override
        Closure2_2 create() {
            return new Closure2_2(this);
        }
    };

    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }

    // 构造对象方法区

    public static <Target, Return, p1, p2, e1 extends Throwable, e2 extends Throwable>
    Closure2_2<Target, Return, p1, p2, e1, e2> obtain(
            Method2_2<Target, Return, p1, p2, e1, e2> method,
            Target target
    ) {
        Closure2_2<Target, Return, p1, p2, e1, e2> closure = POOL.obtain();
        // An empty holder; pair it with run(p1, p2).
        closure.mParam = Params2.obatin();
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, p1, p2, e1 extends Throwable, e2 extends Throwable>
    Closure2_2<Target, Return, p1, p2, e1, e2> obtain(
            Method2_2<Target, Return, p1, p2, e1, e2> method,
            Target target,
            p1 p1
    ) {
        Closure2_2<Target, Return, p1, p2, e1, e2> closure = POOL.obtain();
        // The second argument starts as null and is expected from run(p2).
        closure.mParam = Params2.obatin(p1, null);
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, p1, p2, e1 extends Throwable, e2 extends Throwable>
    Closure2_2<Target, Return, p1, p2, e1, e2> obtain(
            Method2_2<Target, Return, p1, p2, e1, e2> method,
            Target target,
            p1 p1,
            p2 p2
    ) {
        Closure2_2<Target, Return, p1, p2, e1, e2> closure = POOL.obtain();
        closure.mParam = Params2.obatin(p1, p2);
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    // 实现区

    private Closure2_2(ClosurePool pool) {
        super(pool);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Return run() throws e1, e2 {
        // Typing the call through Method2_2 restores e1 and e2, so callers do not have to catch a
        // general Throwable.
        Method2_2<Target, Return, p1, p2, e1, e2> method = (Method2_2<Target, Return, p1, p2, e1, e2>) mMethod;
        try {
            if (PROFILE_DEBUG) {
                if (mRunInfo == null) {
                    // After an earlier run the finally block has cleared this field, so a new
                    // RunInfo is obtained here.
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            return method.run(mTarget, mParam);
        } finally {
            if (PROFILE_DEBUG) {
                // Runs even when the method throws, so every runStart is matched by a runFinish.
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }

    /**
     * Only the second slot changes, so the first keeps the value from obtain(method, target, p1),
     * for example p1 "x" and then run("y") passes "x" and "y".
     */
    public Return run(p2 p2) throws e1, e2 {
        mParam.p2 = p2;
        return run();
    }

    /**
     * Overwrites both slots, including an argument bound in obtain, and the values stay in mParam
     * for any later run().
     */
    public Return run(p1 p1, p2 p2) throws e1, e2 {
        mParam.p1 = p1;
        mParam.p2 = p2;
        return run();
    }
}
