/*
 * Packs a two-argument method that may throw three declared exception types, its target and its
 * arguments into a pooled object that can be run later. An obtain overload takes an instance from
 * the class-wide pool and binds none, one or both leading arguments into a Params2 holder. A run
 * overload writes any trailing arguments into that same holder and then invokes the method on the
 * target. When PROFILE_DEBUG is on, each run is bracketed by RunInfo start and finish calls.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

/**
 * @see ashy.earl.common.closure.Closure
 */
// @formatter:off
@SuppressWarnings({"rawtypes", "unchecked"})
public class Closure2_3<Target, Return, P1, P2, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable>
        extends Closure<Target, Return, Params2<P1, P2>, Throwable> {

    // One pool serves every Closure2_3. The pool calls create as its factory, and create passes
    // the pool itself to the base constructor.
    private static final ClosurePool<Closure2_3> POOL = new ClosurePool<Closure2_3>() {
        @Override
        Closure2_3 create() {
            return new Closure2_3(this);
        }
    };

    private Closure2_3(ClosurePool pool) {
        super(pool);
    }

    @VisibleForTesting
    public static int getPoolSize() {
        return Closure2_3.POOL.getSize();
    }

    public static <Target, Return, P1, P2, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure2_3<Target, Return, P1, P2, E1, E2, E3> obtain(Method2_3<Target, Return, P1, P2, E1, E2, E3> method, Target target) {
        // A pooled instance may hold values from an earlier use, so each field the run path reads
        // is overwritten below before the closure is returned.
        Closure2_3<Target, Return, P1, P2, E1, E2, E3> closure = Closure2_3.POOL.obtain();
        closure.mParam = Params2.obatin();
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, P1, P2, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure2_3<Target, Return, P1, P2, E1, E2, E3> obtain(Method2_3<Target, Return, P1, P2, E1, E2, E3> method, Target target, P1 p1) {
        Closure2_3<Target, Return, P1, P2, E1, E2, E3> closure = Closure2_3.POOL.obtain();
        // Only p1 is bound here. p2 stays null until run(P2) or run(P1, P2) stores it, so a plain
        // run() passes null as the second argument.
        closure.mParam = Params2.obatin(p1, null);
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, P1, P2, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> Closure2_3<Target, Return, P1, P2, E1, E2, E3> obtain(Method2_3<Target, Return, P1, P2, E1, E2, E3> method, Target target, P1 p1, P2 p2) {
        Closure2_3<Target, Return, P1, P2, E1, E2, E3> closure = Closure2_3.POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params2.obatin(p1, p2);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    // The base class is typed with Throwable because it can carry only one exception type. This
    // override declares the narrower E1, E2 and E3, so callers holding a Closure2_3 catch only
    // those.
    @SuppressWarnings("UnusedReturnValue")
    @Override
    public Return run() throws E1, E2, E3 {
        // Narrow the method type so only the declared exceptions propagate
        Method2_3<Target, Return, P1, P2, E1, E2, E3> method = (Method2_3<Target, Return, P1, P2, E1, E2, E3>) this.mMethod;
        try {
            if (PROFILE_DEBUG) {
                // The finally block below sets mRunInfo to null after each run, so running the
                // same closure a second time obtains a fresh record here instead of dereferencing
                // null.
                if (mRunInfo == null) {
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            return method.run(mTarget, mParam);
        } finally {
            if (PROFILE_DEBUG) {
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }

    // Writes into the shared Params2, so the value stays bound: run(x) followed by run() invokes
    // the method with x again.
    @SuppressWarnings("UnusedReturnValue")
    public Return run(P2 p2) throws E1, E2, E3 {
        mParam.p2 = p2;
        return run();
    }

    @SuppressWarnings("UnusedReturnValue")
    public Return run(P1 p1, P2 p2) throws E1, E2, E3 {
        mParam.p1 = p1;
        mParam.p2 = p2;
        return run();
    }
}
// @formatter:on
