/*
 * Pools closures that pair a Method4_1 and its target with a four-slot Params4, so the call can be
 * made later and may throw the checked type E1. An obtain overload takes an instance from POOL,
 * binds the leading arguments it is given, and stores the method and target. The overloads that
 * take arguments pass null for the slots they are not given. A run overload then writes the
 * trailing slots and calls the method with the target and those params. The values it writes
 * persist into later runs. With PROFILE_DEBUG on, each call is bracketed by RunInfo start and
 * finish calls.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

/**
 * 带有4个参数且有1种异常类型的闭包
 */
public class Closure4_1<Target, Return, P1, P2, P3, P4, E1 extends Throwable> extends Closure<Target, Return, Params4<P1, P2, P3, P4>, E1> {

    /**
     * The constructor is private and is reached only through create(), so each instance is tied to
     * this pool as its parent.
     */
    private static final ClosurePool<Closure4_1> POOL = new ClosurePool<Closure4_1>() {
        @Override
        Closure4_1 create() {
            return new Closure4_1(this);
        }
    };

    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }

    private Closure4_1(ClosurePool parent) {
        super(parent);
    }

    /**
     * The raw Closure4_1 element type of POOL makes the parameterized assignment unchecked.
     */
    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable> Closure4_1<Target, Return, P1, P2, P3, P4, E1> obtain(
            Method4_1<Target, Return, P1, P2, P3, P4, E1> method, Target target) {

        Closure4_1<Target, Return, P1, P2, P3, P4, E1> closure = POOL.obtain();
        closure.mParam = Params4.obatin();
        closure.mMethod = method;
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable> Closure4_1<Target, Return, P1, P2, P3, P4, E1> obtain(
            Method4_1<Target, Return, P1, P2, P3, P4, E1> method, Target target, P1 p1) {

        Closure4_1<Target, Return, P1, P2, P3, P4, E1> closure = POOL.obtain();
        closure.mMethod = method;
        // p1 is fixed now, and the other three slots are null until run fills them.
        closure.mParam = Params4.obatin(p1, null, null, null);
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable> Closure4_1<Target, Return, P1, P2, P3, P4, E1> obtain(
            Method4_1<Target, Return, P1, P2, P3, P4, E1> method, Target target, P1 p1, P2 p2) {

        Closure4_1<Target, Return, P1, P2, P3, P4, E1> closure = POOL.obtain();
        closure.mMethod = method;
        // p1 and p2 are fixed now; run(p3, p4) or run(p4) is the usual way to supply the rest.
        closure.mParam = Params4.obatin(p1, p2, null, null);
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable> Closure4_1<Target, Return, P1, P2, P3, P4, E1> obtain(
            Method4_1<Target, Return, P1, P2, P3, P4, E1> method, Target target, P1 p1, P2 p2, P3 p3) {

        Closure4_1<Target, Return, P1, P2, P3, P4, E1> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params4.obatin(p1, p2, p3, null);
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("unchecked")
    public static <Target, Return, P1, P2, P3, P4, E1 extends Throwable> Closure4_1<Target, Return, P1, P2, P3, P4, E1> obtain(
            Method4_1<Target, Return, P1, P2, P3, P4, E1> method, Target target, P1 p1, P2 p2, P3 p3, P4 p4) {

        Closure4_1<Target, Return, P1, P2, P3, P4, E1> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params4.obatin(p1, p2, p3, p4);
        closure.mTarget = target;

        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @Override
    public Return run() throws E1 {
        try {
            // The RunInfo set by obtain covers only the first run, because the finally block
            // clears it. Later runs create their own here.
            if (PROFILE_DEBUG) {
                if (mRunInfo == null) {
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            // Any E1 thrown by the method passes straight out of run() after the finally block has
            // run.
            return mMethod.run(mTarget, mParam);
        } finally {
            // runFinish is called whether the method returns or throws, keeping it paired with the
            // runStart above.
            if (PROFILE_DEBUG) {
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }

    /**
     * Overwrites p2 to p4 and keeps p1 from obtain.
     */
    public Return run(P2 p2, P3 p3, P4 p4) throws E1 {
        mParam.p2 = p2;
        mParam.p3 = p3;
        mParam.p4 = p4;
        return run();
    }

    /**
     * For example, obtain(m, t, 1, 2) followed by run(3, 4) calls m with params 1, 2, 3, 4. A
     * second run(5, 6) calls it with 1, 2, 5, 6.
     */
    public Return run(P3 p3, P4 p4) throws E1 {
        mParam.p3 = p3;
        mParam.p4 = p4;
        return run();
    }

    /**
     * Only the last slot changes, and p1 to p3 hold whatever obtain or an earlier run put there.
     */
    public Return run(P4 p4) throws E1 {
        mParam.p4 = p4;
        return run();
    }

    /**
     * Sets every slot, so no value bound at obtain survives this call.
     */
    public Return run(P1 p1, P2 p2, P3 p3, P4 p4) throws E1 {
        mParam.p1 = p1;
        mParam.p2 = p2;
        mParam.p3 = p3;
        mParam.p4 = p4;
        return run();
    }
}
