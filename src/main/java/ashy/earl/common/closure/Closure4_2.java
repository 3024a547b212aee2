/*
 * Pools closures that pair a Method4_2 and its target with a four-slot Params4, for calls that may
 * throw either of two checked types, E1 or E2. The base class is given Throwable as its exception
 * type, so run() narrows that to E1 and E2. To do so, run() casts the stored method back to
 * Method4_2 before calling it. An obtain overload takes an instance from POOL, fixes the leading
 * arguments, and stores the method and target. The overloads that take arguments pass null for the
 * missing slots. A run overload fills the trailing slots and invokes. Slots written by run stay
 * set for later calls, and PROFILE_DEBUG wraps each call in RunInfo start and finish calls.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

/**
 * 带有4个参数且有2种异常类型的闭包
 */
public class Closure4_2<Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable> extends Closure<Target, Return, Params4<P1, P2, P3, P4>, Throwable> {

    /**
     * Because the constructor is private and only create() calls it, each Closure4_2 comes from
     * this pool and keeps it as its parent.
     */
    private static final ClosurePool<Closure4_2> POOL = new ClosurePool<Closure4_2>() {
        @Override
        Closure4_2 create() {
            return new Closure4_2(this);
        }
    };

    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }

    private Closure4_2(ClosurePool parent) {
        super(parent);
    }

    /**
     * POOL uses the raw Closure4_2 type, so the assignment to the fully parameterized closure is
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable> Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2> obtain(Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method,
                                                                                                                                                        Target target) {
        Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2> closure = POOL.obtain();
        closure.mParam = Params4.obatin();
        closure.mMethod = method;
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable> Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2> obtain(Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method,
                                                                                                                                                        Target target, P1 p1) {
        Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2> closure = POOL.obtain();
        closure.mMethod = method;
        // Binds p1 and leaves p2 to p4 null for a later run overload to fill.
        closure.mParam = Params4.obatin(p1, null, null, null);
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable> Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2> obtain(Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method,
                                                                                                                                                        Target target, P1 p1, P2 p2) {
        Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2> closure = POOL.obtain();
        closure.mMethod = method;
        // With p1 and p2 bound here, run(p3, p4) completes the argument list.
        closure.mParam = Params4.obatin(p1, p2, null, null);
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable> Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2> obtain(Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method,
                                                                                                                                                        Target target, P1 p1, P2 p2, P3 p3) {
        Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params4.obatin(p1, p2, p3, null);
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable, E2 extends Throwable> Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2> obtain(Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method,
                                                                                                                                                        Target target, P1 p1, P2 p2, P3 p3, P4 p4) {
        Closure4_2<Target, Return, P1, P2, P3, P4, E1, E2> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params4.obatin(p1, p2, p3, p4);
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    /**
     * The annotation covers the cast below, which the compiler cannot check against the generic
     * types.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Return run() throws E1, E2 {
        // The cast gives the call Method4_2's type parameters, so the checked exceptions it can
        // throw are E1 and E2, matching the narrower throws clause of run().
        Method4_2<Target, Return, P1, P2, P3, P4, E1, E2> method = (Method4_2<Target, Return, P1, P2, P3, P4, E1, E2>) mMethod;
        try {
            // If an earlier run cleared mRunInfo, a new one is obtained here. This way every run
            // has a RunInfo to start and finish.
            if (PROFILE_DEBUG) {
                if (mRunInfo == null) {
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            return method.run(mTarget, mParam);
        } finally {
            // Runs after both a normal return and a thrown E1 or E2. Clearing the field forces the
            // next run to obtain a fresh RunInfo.
            if (PROFILE_DEBUG) {
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }

    /**
     * Keeps p1 from obtain and overwrites p2, p3 and p4. For example, obtain(m, t, x) followed by
     * run(y, z, w) calls m with x, y, z, w.
     */
    public Return run(P2 p2, P3 p3, P4 p4) throws E1, E2 {
        mParam.p2 = p2;
        mParam.p3 = p3;
        mParam.p4 = p4;
        return run();
    }

    /**
     * Replaces p3 and p4 only. These stay in mParam, so a later plain run() sees them again.
     */
    public Return run(P3 p3, P4 p4) throws E1, E2 {
        mParam.p3 = p3;
        mParam.p4 = p4;
        return run();
    }

    /**
     * Only p4 changes; the other slots keep their last values.
     */
    public Return run(P4 p4) throws E1, E2 {
        mParam.p4 = p4;
        return run();
    }

    /**
     * Overwrites all four slots, discarding whatever obtain bound.
     */
    public Return run(P1 p1, P2 p2, P3 p3, P4 p4) throws E1, E2 {
        mParam.p1 = p1;
        mParam.p2 = p2;
        mParam.p3 = p3;
        mParam.p4 = p4;
        return run();
    }
}
