/*
 * Defers a call to a three-argument method that can throw one declared exception type E1, keeping
 * the method, its target and its arguments in an instance taken from a static pool. The obtain
 * overloads bind zero to three leading arguments into a Params3, and any unbound slots start as
 * null. The run overloads fill trailing slots in that same Params3 and call the method, so values
 * written by one call remain for the next. Since E1 is passed straight to the base class as its
 * exception type, run needs no cast to propagate it.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

/**
 * @see ashy.earl.common.closure.Closure
 */
// @formatter:off
@SuppressWarnings({"rawtypes", "unchecked"})
public class Closure3_1<Target, Return, P1, P2, P3, E1 extends Throwable>
        extends Closure<Target, Return, Params3<P1, P2, P3>, E1> {

    // Shared by every Closure3_1; the pool builds new instances through create, which gives each
    // one a reference to this pool.
    private static final ClosurePool<Closure3_1> POOL = new ClosurePool<Closure3_1>() {
        @Override
        Closure3_1 create() {
            return new Closure3_1(this);
        }
    };

    private Closure3_1(ClosurePool pool) {
        super(pool);
    }

    @VisibleForTesting
    public static int getPoolSize() {
        return Closure3_1.POOL.getSize();
    }

    public static <Target, Return, P1, P2, P3, E1 extends Throwable> Closure3_1<Target, Return, P1, P2, P3, E1> obtain(Method3_1<Target, Return, P1, P2, P3, E1> method, Target target) {
        Closure3_1<Target, Return, P1, P2, P3, E1> closure = Closure3_1.POOL.obtain();
        closure.mParam = Params3.obatin();
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, P1, P2, P3, E1 extends Throwable> Closure3_1<Target, Return, P1, P2, P3, E1> obtain(Method3_1<Target, Return, P1, P2, P3, E1> method, Target target, P1 p1) {
        Closure3_1<Target, Return, P1, P2, P3, E1> closure = Closure3_1.POOL.obtain();
        // Binds p1 only; p2 and p3 are null until a run overload writes them, otherwise the method
        // receives nulls for them.
        closure.mParam = Params3.obatin(p1, null, null);
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, P1, P2, P3, E1 extends Throwable> Closure3_1<Target, Return, P1, P2, P3, E1> obtain(Method3_1<Target, Return, P1, P2, P3, E1> method, Target target, P1 p1, P2 p2) {
        Closure3_1<Target, Return, P1, P2, P3, E1> closure = Closure3_1.POOL.obtain();
        // These assignments come in a different order than in the zero-argument obtain, which has
        // no effect because nothing reads the closure before it is returned.
        closure.mMethod = method;
        closure.mParam = Params3.obatin(p1, p2, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, P1, P2, P3, E1 extends Throwable> Closure3_1<Target, Return, P1, P2, P3, E1> obtain(Method3_1<Target, Return, P1, P2, P3, E1> method, Target target, P1 p1, P2 p2, P3 p3) {
        Closure3_1<Target, Return, P1, P2, P3, E1> closure = Closure3_1.POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params3.obatin(p1, p2, p3);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    @SuppressWarnings("UnusedReturnValue")
    @Override
    public Return run() throws E1 {
        try {
            if (PROFILE_DEBUG) {
                // Covers a closure that is run again: the previous run nulled the record in
                // finally.
                if (mRunInfo == null) {
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            // Any E1 the method throws passes out unchanged, after the finally block has closed
            // the profiling record.
            return mMethod.run(mTarget, mParam);
        } finally {
            if (PROFILE_DEBUG) {
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public Return run(P3 p3) throws E1 {
        mParam.p3 = p3;
        return run();
    }

    @SuppressWarnings("UnusedReturnValue")
    public Return run(P2 p2, P3 p3) throws E1 {
        mParam.p2 = p2;
        mParam.p3 = p3;
        return run();
    }

    // Rebinds all three slots, replacing values given to obtain or to earlier runs.
    @SuppressWarnings("UnusedReturnValue")
    public Return run(P1 p1, P2 p2, P3 p3) throws E1 {
        mParam.p1 = p1;
        mParam.p2 = p2;
        mParam.p3 = p3;
        return run();
    }
}
// @formatter:on
