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
public class Closure0_3<Target, Return, e1 extends Throwable, e2 extends Throwable, e3 extends Throwable>
        extends Closure<Target, Return, Params0, Throwable> {

    /**
     * Each closure class keeps its own pool. create() hands that pool to the new instance so the
     * instance can be returned to it.
     */
    private static final ClosurePool<Closure0_3> POOL = new ClosurePool<Closure0_3>() {
        @Override
        Closure0_3 create() {
            return new Closure0_3(this);
        }
    };

    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }

    // 构造对象方法区

    public static <Target, Return, e1 extends Throwable, e2 extends Throwable, e3 extends Throwable>
    Closure0_3<Target, Return, e1, e2, e3> obtain(
            Method0_3<Target, Return, e1, e2, e3> method,
            Target target) {
        // No arguments here. Params0 still gets its own object so that run() always has a non-null
        // mParam to pass to the method.
        Closure0_3<Target, Return, e1, e2, e3> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mTarget = target;
        closure.mParam = Params0.obtain();
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    // 实现区

    private Closure0_3(ClosurePool pool) {
        super(pool);
    }

    /**
     * The base class is typed with Throwable because it can hold only one exception type. This
     * override narrows the throws clause to e1, e2 and e3.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Return run() throws e1, e2, e3 {
        Method0_3<Target, Return, e1, e2, e3> method = (Method0_3<Target, Return, e1, e2, e3>) mMethod;
        try {
            if (PROFILE_DEBUG) {
                // mRunInfo is cleared after every run, so a second run of the same closure obtains
                // a fresh RunInfo here.
                if (mRunInfo == null) {
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            return method.run(mTarget, mParam);
        } finally {
            // runFinish is called here, so a run whose method throws still ends its profiling
            // record.
            if (PROFILE_DEBUG) {
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }
}
