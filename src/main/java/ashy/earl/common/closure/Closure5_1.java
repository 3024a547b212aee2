/*
 * Builds pooled, reusable calls to a five-argument Method5_1 whose run can throw the checked type
 * E1. obtain takes a closure from POOL, records method and target, and binds any leading arguments
 * in a new Params5. The run overloads write the remaining trailing arguments into that same
 * parameter object before the no-argument run calls the method. Under PROFILE_DEBUG, each run
 * starts and finishes a RunInfo record, which is released afterwards.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

public class Closure5_1<Target, Return, A1, A2, A3, A4, A5, E1 extends Throwable>
        extends Closure<Target, Return, Params5<A1, A2, A3, A4, A5>, E1> {
    /**
     * Holds the Closure5_1 instances for reuse. Because the constructor is private, create() here
     * is the only way a new one comes into being.
     */
    private static final ClosurePool<Closure5_1> POOL = new ClosurePool<Closure5_1>() {
        @Override
        Closure5_1 create() {
            return new Closure5_1(this);
        }
    };

    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }

    /**
     * Binds no arguments and takes its parameters from the no-argument Params5.obatin(), so all
     * five values must come from the run overloads or from whatever that call sets.
     */
    public static <Target, Return, A1, A2, A3, A4, A5, E1 extends Throwable>
    Closure5_1<Target, Return, A1, A2, A3, A4, A5, E1> obtain(
            Method5_1<Target, Return, A1, A2, A3, A4, A5, E1> method,
            Target target) {
        Closure5_1<Target, Return, A1, A2, A3, A4, A5, E1> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mTarget = target;
        closure.mParam = Params5.obatin();
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    /**
     * Binds p1 only. The slots are (a, null, null, null, null) after obtain(m, t, a), and run(b,
     * c, d, e) then supplies the other four.
     */
    public static <Target, Return, A1, A2, A3, A4, A5, E1 extends Throwable>
    Closure5_1<Target, Return, A1, A2, A3, A4, A5, E1> obtain(
            Method5_1<Target, Return, A1, A2, A3, A4, A5, E1> method,
            Target target,
            A1 p1) {
        Closure5_1<Target, Return, A1, A2, A3, A4, A5, E1> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(p1, null, null, null, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, A1, A2, A3, A4, A5, E1 extends Throwable>
    Closure5_1<Target, Return, A1, A2, A3, A4, A5, E1> obtain(
            Method5_1<Target, Return, A1, A2, A3, A4, A5, E1> method,
            Target target,
            A1 p1, A2 p2) {
        Closure5_1<Target, Return, A1, A2, A3, A4, A5, E1> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(p1, p2, null, null, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, A1, A2, A3, A4, A5, E1 extends Throwable>
    Closure5_1<Target, Return, A1, A2, A3, A4, A5, E1> obtain(
            Method5_1<Target, Return, A1, A2, A3, A4, A5, E1> method,
            Target target,
            A1 p1, A2 p2, A3 p3) {
        Closure5_1<Target, Return, A1, A2, A3, A4, A5, E1> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(p1, p2, p3, null, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, A1, A2, A3, A4, A5, E1 extends Throwable>
    Closure5_1<Target, Return, A1, A2, A3, A4, A5, E1> obtain(
            Method5_1<Target, Return, A1, A2, A3, A4, A5, E1> method,
            Target target,
            A1 p1, A2 p2, A3 p3, A4 p4) {
        Closure5_1<Target, Return, A1, A2, A3, A4, A5, E1> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(p1, p2, p3, p4, null);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    public static <Target, Return, A1, A2, A3, A4, A5, E1 extends Throwable>
    Closure5_1<Target, Return, A1, A2, A3, A4, A5, E1> obtain(
            Method5_1<Target, Return, A1, A2, A3, A4, A5, E1> method,
            Target target,
            A1 p1, A2 p2, A3 p3, A4 p4, A5 p5) {
        Closure5_1<Target, Return, A1, A2, A3, A4, A5, E1> closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(p1, p2, p3, p4, p5);
        closure.mTarget = target;
        if (PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        return closure;
    }

    private Closure5_1(ClosurePool pool) {
        super(pool);
    }

    /**
     * Declared to throw E1, the exception type this class passes to Closure, so any caller of run
     * or its overloads must catch or declare E1.
     */
    @Override
    public Return run() throws E1 {
        try {
            if (PROFILE_DEBUG) {
                // A null RunInfo at this point means an earlier run has already finished and
                // released the record made by obtain.
                if (mRunInfo == null) {
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            return mMethod.run(mTarget, mParam);
        } finally {
            // In the finally block, the record is finished whether the method returns or throws
            // E1, and is then cleared so it is not reused.
            if (PROFILE_DEBUG) {
                mRunInfo.runFinish();
                mRunInfo = null;
            }
        }
    }

    /**
     * The overloads set slots from p5 backwards and then call run(). Values written here overwrite
     * the ones bound in obtain and stay in mParam for any later run.
     */
    public Return run(A5 p5) throws E1 {
        mParam.p5 = p5;
        return run();
    }

    public Return run(A4 p4, A5 p5) throws E1 {
        mParam.p4 = p4;
        mParam.p5 = p5;
        return run();
    }

    public Return run(A3 p3, A4 p4, A5 p5) throws E1 {
        mParam.p3 = p3;
        mParam.p4 = p4;
        mParam.p5 = p5;
        return run();
    }

    public Return run(A2 p2, A3 p3, A4 p4, A5 p5) throws E1 {
        mParam.p2 = p2;
        mParam.p3 = p3;
        mParam.p4 = p4;
        mParam.p5 = p5;
        return run();
    }

    public Return run(A1 p1, A2 p2, A3 p3, A4 p4, A5 p5) throws E1 {
        mParam.p1 = p1;
        mParam.p2 = p2;
        mParam.p3 = p3;
        mParam.p4 = p4;
        mParam.p5 = p5;
        return run();
    }
}
