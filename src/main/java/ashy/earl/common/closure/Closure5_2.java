/*
 * Packages a call to a five-argument Method5_2, which may throw two checked types E1 and E2, into
 * a pooled closure. obtain fetches an instance from POOL, stores method and target, and binds
 * leading arguments into a new Params5. The run overloads complete the trailing slots and then
 * call run(), which invokes the method with target and parameters. Because the base Closure is
 * given Throwable as its exception type, run narrows what it declares to E1 and E2. Under
 * PROFILE_DEBUG, each run is timed through a RunInfo that is released afterwards.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

public class Closure5_2<Target, Return, A1, A2, A3, A4, A5, E1 extends Throwable, E2 extends Throwable>
        extends Closure<Target, Return, Params5<A1, A2, A3, A4, A5>, Throwable> {
    /**
     * A pool shared by all Closure5_2 instances. create() calls the private constructor with this
     * pool, which is the only way new instances are made.
     */
    private static final ClosurePool<Closure5_2> POOL = new ClosurePool<Closure5_2>() {
        @Override
        Closure5_2 create() {
            return new Closure5_2(this);
        }
    };

    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }

    /**
     * Binds no arguments. It uses the no-argument Params5.obatin() rather than passing nulls the
     * way the other overloads do.
     */
    public static <Target, Return, A1, A2, A3, A4, A5, E1 extends Throwable, E2 extends Throwable>
    Closure5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> obtain(
            Method5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> method,
            Target target) {
        Closure5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mTarget = target;
        closure.mParam = Params5.obatin();
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, A1, A2, A3, A4, A5, E1 extends Throwable, E2 extends Throwable>
    Closure5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> obtain(
            Method5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> method,
            Target target,
            A1 p1) {
        Closure5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(p1, null, null, null, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, A1, A2, A3, A4, A5, E1 extends Throwable, E2 extends Throwable>
    Closure5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> obtain(
            Method5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> method,
            Target target,
            A1 p1, A2 p2) {
        Closure5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(p1, p2, null, null, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    /**
     * Binds three leading arguments. obtain(m, t, a, b, c) stores (a, b, c, null, null), and
     * run(d, e) completes it to all five.
     */
    public static <Target, Return, A1, A2, A3, A4, A5, E1 extends Throwable, E2 extends Throwable>
    Closure5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> obtain(
            Method5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> method,
            Target target,
            A1 p1, A2 p2, A3 p3) {
        Closure5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(p1, p2, p3, null, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, A1, A2, A3, A4, A5, E1 extends Throwable, E2 extends Throwable>
    Closure5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> obtain(
            Method5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> method,
            Target target,
            A1 p1, A2 p2, A3 p3, A4 p4) {
        Closure5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(p1, p2, p3, p4, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, A1, A2, A3, A4, A5, E1 extends Throwable, E2 extends Throwable>
    Closure5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> obtain(
            Method5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> method,
            Target target,
            A1 p1, A2 p2, A3 p3, A4 p4, A5 p5) {
        Closure5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(p1, p2, p3, p4, p5);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    /**
     * Private, so callers must go through obtain and the pool.
     */
    private Closure5_2(ClosurePool pool) {
        super(pool);
    }

    /**
     * The override may declare E1 and E2 instead of the base Throwable, because both extend
     * Throwable and narrowing the thrown types is allowed.
     */
    @Override
    public Return run() throws E1, E2 {
        // Cast back to Method5_2 so only E1 and E2 are declared as thrown.
        Method5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2> method =
                (Method5_2<Target, Return, A1, A2, A3, A4, A5, E1, E2>) mMethod;
        try {
            if (PROFILE_DEBUG) {
                if (mRunInfo == null) {
                    // Reads mMethod instead of the cast local. Both refer to the same object, so
                    // the RunInfo is keyed to the bound method either way.
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            return method.run(mTarget, mParam);
        } finally {
            // Executes whether the method returns or throws E1 or E2, so the RunInfo is always
            // finished and then cleared, and the next run obtains a new one.
            if (PROFILE_DEBUG) {
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }

    /**
     * Each run overload writes its trailing slots into mParam before delegating to run(). These
     * writes replace values bound in obtain and persist for later runs: after run(x), a plain
     * run() still sees x in p5.
     */
    public Return run(A5 p5) throws E1, E2 {
        mParam.p5 = p5;
        return run();
    }

    public Return run(A4 p4, A5 p5) throws E1, E2 {
        mParam.p4 = p4;
        mParam.p5 = p5;
        return run();
    }

    public Return run(A3 p3, A4 p4, A5 p5) throws E1, E2 {
        mParam.p3 = p3;
        mParam.p4 = p4;
        mParam.p5 = p5;
        return run();
    }

    public Return run(A2 p2, A3 p3, A4 p4, A5 p5) throws E1, E2 {
        mParam.p2 = p2;
        mParam.p3 = p3;
        mParam.p4 = p4;
        mParam.p5 = p5;
        return run();
    }

    public Return run(A1 p1, A2 p2, A3 p3, A4 p4, A5 p5) throws E1, E2 {
        mParam.p1 = p1;
        mParam.p2 = p2;
        mParam.p3 = p3;
        mParam.p4 = p4;
        mParam.p5 = p5;
        return run();
    }
}
