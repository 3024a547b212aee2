/*
 * Captures a three-argument method that may throw three declared exception types, with its target
 * and arguments, in a closure taken from a static pool for later invocation. An obtain overload
 * sets the method and target and binds the leading arguments it is given into a fresh Params3,
 * with the remaining slots null. A run overload fills the trailing slots it receives and calls the
 * method with the target and the whole holder. Because the holder is kept between calls, later
 * runs see every value stored before them. Profiling through RunInfo is active only when
 * PROFILE_DEBUG is set.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

/**
 * @see ashy.earl.common.closure.Closure
 */
// @formatter:off
@SuppressWarnings({"rawtypes", "unchecked"})
public class Closure3_3<Target, Return, P1, P2, P3, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable>
        extends Closure<Target, Return, Params3<P1, P2, P3>, Throwable> {

    // Pool for every Closure3_3, with create as the factory it calls to build new instances, each
    // handed the pool itself.
    private static final ClosurePool<Closure3_3> POOL = new ClosurePool<Closure3_3>() {
        @Override
        Closure3_3 create() {
            return new Closure3_3(this);
        }
    };

    private Closure3_3(ClosurePool pool) {
        super(pool);
    }

    @VisibleForTesting
    public static int getPoolSize() {
        return Closure3_3.POOL.getSize();
    }

    public static <Target, Return, P1, P2, P3, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3> obtain(Method3_3<Target, Return, P1, P2, P3, E1, E2, E3> method, Target target) {
        Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3> closure = Closure3_3.POOL.obtain();
        // All slots start null; when PROFILE_DEBUG is on, the record created below is the one the
        // first run uses, since run obtains its own only when the field is null.
        closure.mParam = Params3.obatin();
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, P1, P2, P3, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3> obtain(Method3_3<Target, Return, P1, P2, P3, E1, E2, E3> method, Target target, P1 p1) {
        Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3> closure = Closure3_3.POOL.obtain();
        closure.mMethod = method;
        // Binds p1 only; p2 and p3 need a run(P2, P3) or run(P1, P2, P3), otherwise the method
        // receives null for them.
        closure.mParam = Params3.obatin(p1, null, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, P1, P2, P3, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3> obtain(Method3_3<Target, Return, P1, P2, P3, E1, E2, E3> method, Target target, P1 p1, P2 p2) {
        Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3> closure = Closure3_3.POOL.obtain();
        closure.mMethod = method;
        // Example: obtain(m, t, a, b) then run(c) calls m with (a, b, c).
        closure.mParam = Params3.obatin(p1, p2, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, P1, P2, P3, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3> obtain(Method3_3<Target, Return, P1, P2, P3, E1, E2, E3> method, Target target, P1 p1, P2 p2, P3 p3) {
        Closure3_3<Target, Return, P1, P2, P3, E1, E2, E3> closure = Closure3_3.POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params3.obatin(p1, p2, p3);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    // The base class declares Throwable, but this override narrows the throws clause to E1, E2 and
    // E3, which Java allows, so callers that hold a Closure3_3 need handle only those.
    @SuppressWarnings("UnusedReturnValue")
    @Override
    public Return run() throws E1, E2, E3 {
        // Narrow the method type so only the declared exceptions propagate
        Method3_3<Target, Return, P1, P2, P3, E1, E2, E3> method = (Method3_3<Target, Return, P1, P2, P3, E1, E2, E3>) this.mMethod;
        try {
            if (PROFILE_DEBUG) {
                // After the first run the finally block has nulled the record, so each later run
                // creates its own here.
                if (mRunInfo == null) {
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            return method.run(mTarget, mParam);
        } finally {
            // Executed whether the method returns or throws, pairing each runStart with a
            // runFinish before the exception or result leaves.
            if (PROFILE_DEBUG) {
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }

    // Changes only p3; p1 and p2 keep the values from obtain or an earlier run.
    @SuppressWarnings("UnusedReturnValue")
    public Return run(P3 p3) throws E1, E2, E3 {
        mParam.p3 = p3;
        return run();
    }

    @SuppressWarnings("UnusedReturnValue")
    public Return run(P2 p2, P3 p3) throws E1, E2, E3 {
        mParam.p2 = p2;
        mParam.p3 = p3;
        return run();
    }

    @SuppressWarnings("UnusedReturnValue")
    public Return run(P1 p1, P2 p2, P3 p3) throws E1, E2, E3 {
        // Replaces all three bound arguments, so any values passed to obtain are discarded for
        // this run and any later one.
        mParam.p1 = p1;
        mParam.p2 = p2;
        mParam.p3 = p3;
        return run();
    }
}
// @formatter:on
