/*
 * Pools closures that pair a Method4_3 and its target with a four-slot Params4, for calls that may
 * throw any of three checked types: E1, E2 or E3. The base class is typed with Throwable as its
 * exception, and run() narrows this by casting the stored method back to Method4_3. An obtain
 * overload takes an instance from POOL, fills the leading arguments, and stores the method and
 * target. The overloads that take arguments pass null for the other slots. The run overloads then
 * write the trailing slots and call the method with the target and the shared Params4. Those
 * writes persist across calls, and PROFILE_DEBUG brackets each call with RunInfo.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

/**
 * 带有4个参数且有3种异常类型的闭包
 */
public class Closure4_3<Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> extends Closure<Target, Return, Params4<P1, P2, P3, P4>, Throwable> {

    /**
     * The constructor is private and only create() calls it, so every Closure4_3 is made by this
     * pool with the pool as its parent.
     */
    private static final ClosurePool<Closure4_3> POOL = new ClosurePool<Closure4_3>() {
        @Override
        Closure4_3 create() {
            return new Closure4_3(this);
        }
    };

    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }

    private Closure4_3(ClosurePool parent) {
        super(parent);
    }

    /**
     * POOL holds the raw Closure4_3 type, which makes assigning its result to the parameterized
     * closure an unchecked conversion.
     */
    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> obtain(Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method,
                                                                                                                                                                                            Target target) {
        Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> closure = POOL.obtain();
        closure.mParam = Params4.obatin();
        closure.mMethod = method;
        closure.mTarget = target;

        // When profiling is on, the RunInfo is attached before the closure is handed out, ready
        // for its first run.
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> obtain(Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method,
                                                                                                                                                                                            Target target, P1 p1) {
        Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> closure = POOL.obtain();
        // Only p1 is bound; p2 to p4 are null until a run overload writes them.
        closure.mParam = Params4.obatin(p1, null, null, null);
        closure.mMethod = method;
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> obtain(Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method,
                                                                                                                                                                                            Target target, P1 p1, P2 p2) {
        Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params4.obatin(p1, p2, null, null);
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> obtain(Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method,
                                                                                                                                                                                            Target target, P1 p1, P2 p2, P3 p3) {
        Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> closure = POOL.obtain();
        closure.mMethod = method;
        // Fixes three slots, leaving p4 null, so run(p4) is the overload that completes the call.
        closure.mParam = Params4.obatin(p1, p2, p3, null);
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> obtain(Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method,
                                                                                                                                                                                            Target target, P1 p1, P2 p2, P3 p3, P4 p4) {
        Closure4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params4.obatin(p1, p2, p3, p4);
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    /**
     * Silences the warning for the unchecked cast of mMethod just below.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Return run() throws E1, E2, E3 {
        // Through this cast the call carries Method4_3's exception parameters, so only E1, E2 and
        // E3 can escape. That matches the throws clause declared by run().
        Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3> method = (Method4_3<Target, Return, P1, P2, P3, P4, E1, E2, E3>) mMethod;
        try {
            // mRunInfo is null on every run after the first, because the finally block clears it,
            // so a new RunInfo is taken here.
            if (PROFILE_DEBUG) {
                if (mRunInfo == null) {
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            return method.run(mTarget, mParam);
        } finally {
            // runFinish runs even if the method throws one of E1 to E3. Resetting the field to
            // null prevents the same RunInfo from being finished twice.
            if (PROFILE_DEBUG) {
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }

    /**
     * Keeps p1 as bound and replaces p2 to p4. For example, obtain(m, t, 1) followed by run(2, 3,
     * 4) calls m with params 1, 2, 3, 4.
     */
    public Return run(P2 p2, P3 p3, P4 p4) throws E1, E2, E3 {
        mParam.p2 = p2;
        mParam.p3 = p3;
        mParam.p4 = p4;
        return run();
    }

    /**
     * Overwrites p3 and p4 only. After obtain(m, t, 1, 2), calling run(7, 8) passes 1, 2, 7, 8.
     */
    public Return run(P3 p3, P4 p4) throws E1, E2, E3 {
        mParam.p3 = p3;
        mParam.p4 = p4;
        return run();
    }

    /**
     * Changes just the last slot; the earlier slots keep whatever was last written.
     */
    public Return run(P4 p4) throws E1, E2, E3 {
        mParam.p4 = p4;
        return run();
    }

    /**
     * Sets all four slots, so the values from obtain no longer apply to this call or to later
     * ones.
     */
    public Return run(P1 p1, P2 p2, P3 p3, P4 p4) throws E1, E2, E3 {
        mParam.p1 = p1;
        mParam.p2 = p2;
        mParam.p3 = p3;
        mParam.p4 = p4;
        return run();
    }
}
