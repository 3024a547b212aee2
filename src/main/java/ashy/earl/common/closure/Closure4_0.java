/*
 * Binds a Method4_0 and its target to a pooled closure that carries four argument slots, so the
 * call can be made later with some arguments fixed up front and the rest given at run time. Each
 * obtain overload takes an instance from the shared POOL, fills a Params4 with the leading
 * arguments it receives, and stores the method and target. The overloads that take arguments pass
 * null for the slots they do not receive. The run overloads write the trailing arguments into that
 * same Params4 before calling the method, and those values stay there for later calls. The base
 * exception type is RuntimeException, so run() declares no checked exceptions.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

/**
 * 带有4个参数且不带有异常类型的闭包
 */
public class Closure4_0<Target, Return, P1, P2, P3, P4> extends Closure<Target, Return, Params4<P1, P2, P3, P4>, RuntimeException> {

    /**
     * The constructor is private and is called only here, so every Closure4_0 is built through
     * this pool and keeps it as its parent.
     */
    private static final ClosurePool<Closure4_0> POOL = new ClosurePool<Closure4_0>() {
        @Override
        Closure4_0 create() {
            return new Closure4_0(this);
        }
    };

    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }

    private Closure4_0(ClosurePool parent) {
        super(parent);
    }

    /**
     * POOL is declared with the raw Closure4_0 type, so assigning its result to the parameterized
     * closure is an unchecked conversion, which this annotation silences.
     */
    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4> Closure4_0<Target, Return, P1, P2, P3, P4> obtain(Method4_0<Target, Return, P1, P2, P3, P4> method,
                                                                                                  Target target) {

        Closure4_0<Target, Return, P1, P2, P3, P4> closure = POOL.obtain();
        closure.mParam = Params4.obatin();
        closure.mMethod = method;
        closure.mTarget = target;

        // With PROFILE_DEBUG on, a RunInfo is attached at obtain time, so the first run() already
        // has one to report to.
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4> Closure4_0<Target, Return, P1, P2, P3, P4> obtain(Method4_0<Target, Return, P1, P2, P3, P4> method,
                                                                                                  Target target, P1 p1) {

        Closure4_0<Target, Return, P1, P2, P3, P4> closure = POOL.obtain();
        // Only p1 is bound here; p2 to p4 stay null until a run overload supplies them.
        closure.mParam = Params4.obatin(p1, null, null, null);
        closure.mMethod = method;
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4> Closure4_0<Target, Return, P1, P2, P3, P4> obtain(Method4_0<Target, Return, P1, P2, P3, P4> method,
                                                                                                  Target target, P1 p1, P2 p2) {

        Closure4_0<Target, Return, P1, P2, P3, P4> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params4.obatin(p1, p2, null, null);
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4> Closure4_0<Target, Return, P1, P2, P3, P4> obtain(Method4_0<Target, Return, P1, P2, P3, P4> method,
                                                                                                  Target target, P1 p1, P2 p2, P3 p3) {

        Closure4_0<Target, Return, P1, P2, P3, P4> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params4.obatin(p1, p2, p3, null);
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4> Closure4_0<Target, Return, P1, P2, P3, P4> obtain(Method4_0<Target, Return, P1, P2, P3, P4> method,
                                                                                                  Target target, P1 p1, P2 p2, P3 p3, P4 p4) {

        Closure4_0<Target, Return, P1, P2, P3, P4> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params4.obatin(p1, p2, p3, p4);
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @Override
    public Return run() {
        try {
            // A previous run() clears mRunInfo, so each later run obtains a fresh one before
            // calling runStart.
            if (PROFILE_DEBUG) {
                if (mRunInfo == null) {
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            return mMethod.run(mTarget, mParam);
        } finally {
            // Placed in finally so that runFinish pairs with runStart even when the method throws;
            // nulling the field makes the next run obtain a new RunInfo.
            if (PROFILE_DEBUG) {
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }

    /**
     * Keeps p1 from obtain and overwrites the last three slots. For example, obtain(m, t, a)
     * followed by run(b, c, d) calls m with target t and params a, b, c, d, and a later plain
     * run() reuses b, c and d.
     */
    public Return run(P2 p2, P3 p3, P4 p4) {
        mParam.p2 = p2;
        mParam.p3 = p3;
        mParam.p4 = p4;
        return run();
    }

    /**
     * Leaves p1 and p2 as last set and replaces only p3 and p4.
     */
    public Return run(P3 p3, P4 p4) {
        mParam.p3 = p3;
        mParam.p4 = p4;
        return run();
    }

    public Return run(P4 p4) {
        mParam.p4 = p4;
        return run();
    }

    /**
     * Replaces all four slots, so the values bound at obtain no longer apply to this or any later
     * call.
     */
    public Return run(P1 p1, P2 p2, P3 p3, P4 p4) {
        mParam.p1 = p1;
        mParam.p2 = p2;
        mParam.p3 = p3;
        mParam.p4 = p4;
        return run();
    }
}
