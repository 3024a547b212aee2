/*
 * Wraps a call to a five-argument Method5_0 and its target in a pooled object, so that arguments
 * can be bound partly when the closure is made and partly when it runs. Each obtain overload takes
 * a closure from POOL, stores method and target, and puts the leading arguments into a new
 * Params5. Each run overload overwrites the trailing arguments and then calls the no-argument run,
 * which passes target and parameters to the method. With PROFILE_DEBUG set, every run is wrapped
 * in RunInfo start and finish calls. Only unchecked exceptions can leave run.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

public class Closure5_0<Target, Return, A1, A2, A3, A4, A5>
        extends Closure<Target, Return, Params5<A1, A2, A3, A4, A5>, RuntimeException> {
    /**
     * One pool serves every Closure5_0. create() is the only caller of the private constructor,
     * and it passes this pool to the base class.
     */
    private static final ClosurePool<Closure5_0> POOL = new ClosurePool<Closure5_0>() {
        @Override
        Closure5_0 create() {
            return new Closure5_0(this);
        }
    };

    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }

    /**
     * Binds no arguments. It uses the no-argument Params5.obatin(), while the other overloads pass
     * explicit nulls for the slots they leave unbound.
     */
    public static <Target, Return, A1, A2, A3, A4, A5>
    Closure5_0<Target, Return, A1, A2, A3, A4, A5> obtain(
            Method5_0<Target, Return, A1, A2, A3, A4, A5> method,
            Target target) {
        Closure5_0<Target, Return, A1, A2, A3, A4, A5> closure = POOL.obtain();
        closure.mParam = Params5.obatin();
        closure.mMethod = method;
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, A1, A2, A3, A4, A5>
    Closure5_0<Target, Return, A1, A2, A3, A4, A5> obtain(
            Method5_0<Target, Return, A1, A2, A3, A4, A5> method,
            Target target,
            A1 p1) {
        Closure5_0<Target, Return, A1, A2, A3, A4, A5> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(p1, null, null, null, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    /**
     * Binds leading arguments now and leaves the later slots null. For example, obtain(m, t, a, b)
     * stores (a, b, null, null, null), and a later run(c, d, e) fills it to (a, b, c, d, e).
     */
    public static <Target, Return, A1, A2, A3, A4, A5>
    Closure5_0<Target, Return, A1, A2, A3, A4, A5> obtain(
            Method5_0<Target, Return, A1, A2, A3, A4, A5> method,
            Target target,
            A1 p1, A2 p2) {
        Closure5_0<Target, Return, A1, A2, A3, A4, A5> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(p1, p2, null, null, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, A1, A2, A3, A4, A5>
    Closure5_0<Target, Return, A1, A2, A3, A4, A5> obtain(
            Method5_0<Target, Return, A1, A2, A3, A4, A5> method,
            Target target,
            A1 p1, A2 p2, A3 p3) {
        Closure5_0<Target, Return, A1, A2, A3, A4, A5> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(p1, p2, p3, null, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, A1, A2, A3, A4, A5>
    Closure5_0<Target, Return, A1, A2, A3, A4, A5> obtain(
            Method5_0<Target, Return, A1, A2, A3, A4, A5> method,
            Target target,
            A1 p1, A2 p2, A3 p3, A4 p4) {
        Closure5_0<Target, Return, A1, A2, A3, A4, A5> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(p1, p2, p3, p4, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, A1, A2, A3, A4, A5>
    Closure5_0<Target, Return, A1, A2, A3, A4, A5> obtain(
            Method5_0<Target, Return, A1, A2, A3, A4, A5> method,
            Target target,
            A1 p1, A2 p2, A3 p3, A4 p4, A5 p5) {
        Closure5_0<Target, Return, A1, A2, A3, A4, A5> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(p1, p2, p3, p4, p5);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    private Closure5_0(ClosurePool pool) {
        super(pool);
    }

    /**
     * Calls the bound method with whatever mParam holds now. Under PROFILE_DEBUG, the RunInfo set
     * in obtain serves the first run only, because it is cleared afterwards, so any later run of
     * the same closure gets a new one here.
     */
    @Override
    public Return run() throws RuntimeException {
        try {
            if (PROFILE_DEBUG) {
                if (mRunInfo == null) {
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            return mMethod.run(mTarget, mParam);
        } finally {
            // This runs even when the method throws, so the RunInfo is always finished and
            // dropped.
            if (PROFILE_DEBUG) {
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }

    /**
     * The run overloads fill slots from the end backwards and write straight into mParam, so the
     * values stay for later runs. After run(x) and then run(), p5 is still x.
     */
    public Return run(A5 p5) {
        mParam.p5 = p5;
        return run();
    }

    public Return run(A4 p4, A5 p5) {
        mParam.p4 = p4;
        mParam.p5 = p5;
        return run();
    }

    public Return run(A3 p3, A4 p4, A5 p5) {
        mParam.p3 = p3;
        mParam.p4 = p4;
        mParam.p5 = p5;
        return run();
    }

    public Return run(A2 p2, A3 p3, A4 p4, A5 p5) {
        mParam.p2 = p2;
        mParam.p3 = p3;
        mParam.p4 = p4;
        mParam.p5 = p5;
        return run();
    }

    public Return run(A1 p1, A2 p2, A3 p3, A4 p4, A5 p5) {
        mParam.p1 = p1;
        mParam.p2 = p2;
        mParam.p3 = p3;
        mParam.p4 = p4;
        mParam.p5 = p5;
        return run();
    }
}
