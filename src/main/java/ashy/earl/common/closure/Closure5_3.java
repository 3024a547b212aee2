/*
 * Binds a five-argument method that can throw three exception types to a target and its arguments,
 * so the call can be made later. Instances come from one static pool. Each obtain overload takes a
 * closure from the pool and stores the method, the target and a Params5 that holds the leading
 * arguments, with the rest set to null. The run overloads fill in the trailing parameters, and the
 * no-argument run then calls the method with the target and the stored params. When
 * Closure.PROFILE_DEBUG is on, a RunInfo records the start and finish of each call.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

public class Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable>
        extends Closure<Target, Return, Params5<P1, P2, P3, P4, P5>, Throwable> {
    /**
     * One pool shared by every Closure5_3. create passes the pool itself to the private
     * constructor, which hands it to the Closure base.
     */
    private static final ClosurePool<Closure5_3> POOL = new ClosurePool<Closure5_3>() {
        @Override
        Closure5_3 create() {
            return new Closure5_3(this);
            
        }
    };
    
    /**
     * Exposes the pool's size so tests can check it.
     */
    @VisibleForTesting
    public static int getPoolSize() {
        return POOL.getSize();
    }
    
    // CHECKSTYLE:OFF
    private Closure5_3(ClosurePool closurePool) {
        // The constructor is private, so new instances only come from POOL.create.
        super(closurePool);
    }
    
    /**
     * Binds no arguments, so the five-argument run is the overload that supplies all of them.
     */
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable,
            E3 extends Throwable> Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> obtain(
                final Method5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> method, final Target target) {
        final Closure5_3 closure = POOL.obtain();
        closure.mMethod = method;
        closure.mTarget = target;
        closure.mParam = Params5.obatin();
        // Profiling data is attached here only when PROFILE_DEBUG is set.
        if (Closure.PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        
        return closure;
    }
    
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable,
            E3 extends Throwable> Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> obtain(
                final Method5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> method, 
                    final Target target, final P1 arg1) {
        final Closure5_3 closure = POOL.obtain();
        closure.mMethod = method;
        // Binds arg1 and leaves p2 to p5 null. A later run(arg2, arg3, arg4, arg5) supplies the
        // rest.
        closure.mParam = Params5.obatin(arg1, null, null, null, null);
        closure.mTarget = target;
        if (Closure.PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        
        return closure;
    }
    
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable, 
            E3 extends Throwable> Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> obtain(
                final Method5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> method,
                    final Target target, final P1 arg1, final P2 arg2) {
        final Closure5_3 closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(arg1, arg2, null, null, null);
        closure.mTarget = target;
        if (Closure.PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        
        return closure;
    }
    
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable,
            E3 extends Throwable> Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> obtain(
                final Method5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> method,
                    final Target target, final P1 arg1, final P2 arg2, final P3 arg3) {
        final Closure5_3 closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(arg1, arg2, arg3, null, null);
        closure.mTarget = target;
        if (Closure.PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        
        return closure;
    }
    
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable,
            E3 extends Throwable> Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> obtain(
                final Method5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> method,
                    final Target target, final P1 arg1, final P2 arg2, final P3 arg3, final P4 arg4) {
        final Closure5_3 closure = POOL.obtain();
        closure.mMethod = method;
        closure.mParam = Params5.obatin(arg1, arg2, arg3, arg4, null);
        closure.mTarget = target;
        if (Closure.PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        
        return closure;
    }
    
    public static <Target, Return, P1, P2, P3, P4, P5, E1 extends Throwable, E2 extends Throwable, 
            E3 extends Throwable> Closure5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> obtain(
                final Method5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> method,
                    final Target target, final P1 arg1, final P2 arg2, final P3 arg3, final P4 arg4, 
                      final P5 arg5) {
        final Closure5_3 closure = POOL.obtain();
        closure.mMethod = method;
        // Binds all five arguments, so the no-argument run can be called directly.
        closure.mParam = Params5.obatin(arg1, arg2, arg3, arg4, arg5);
        closure.mTarget = target;
        if (Closure.PROFILE_DEBUG) {
            closure.mRunInfo = RunInfo.obtain(method);
        }
        
        return closure;
    }
    
    @Override
    public Return run() throws E1, E2, E3 {
        // This cast is unchecked because mMethod is held as the base Method type. The obtain
        // overloads are what store a Method5_3 there.
        final Method5_3<Target, Return, P1, P2, P3, P4, P5, E1, E2, E3> realMethod = 
                ((Method5_3) mMethod);
        try {
            if (Closure.PROFILE_DEBUG) {
                // Covers a closure whose RunInfo was cleared by an earlier run, so every profiled
                // run has one to record against.
                if (mRunInfo == null) {
                    mRunInfo = RunInfo.obtain(mMethod);
                }
                mRunInfo.runStart();
            }
            // Any E1, E2 or E3 from the method passes through unchanged, and the finally block
            // still closes the profiling record.
            return realMethod.run(mTarget, mParam);
            
        } finally {
            if (Closure.PROFILE_DEBUG) {
                mRunInfo.runFinish();
                // Clearing mRunInfo after runFinish makes the next run obtain a new one through
                // the null check above.
                mRunInfo = null;
            }
        }
    }
    
    /**
     * Overwrites only p5 and keeps p1 to p4 from obtain. For example, obtain(m, t, a, b, c, d)
     * followed by run(e) calls m with (a, b, c, d, e).
     */
    public Return run(P5 arg5) throws E1, E2, E3 {
        mParam.p5 = arg5;
        return run();
    }
    
    /**
     * Overwrites p4 and p5, which pairs with the three-argument obtain.
     */
    public Return run(P4 arg4, P5 arg5) throws E1, E2, E3 {
        mParam.p4 = arg4;
        mParam.p5 = arg5;
        return run();
    }
    
    /**
     * Overwrites p3 to p5. For example, obtain(m, t, a, b) followed by run(c, d, e) passes (a, b,
     * c, d, e).
     */
    public Return run(P3 arg3, P4 arg4, P5 arg5) throws E1, E2, E3 {
        mParam.p3 = arg3;
        mParam.p4 = arg4;
        mParam.p5 = arg5;
        return run();
    }
    
    /**
     * Overwrites p2 to p5, which pairs with the one-argument obtain.
     */
    public Return run(P2 arg2, P3 arg3, P4 arg4, P5 arg5) throws E1, E2, E3 {
        mParam.p2 = arg2;
        mParam.p3 = arg3;
        mParam.p4 = arg4;
        mParam.p5 = arg5;
        return run();
    }
    
    /**
     * Sets all five parameters and replaces anything bound by obtain.
     */
    public Return run(P1 arg1, P2 arg2, P3 arg3, P4 arg4, P5 arg5) throws E1, E2, E3 {
        mParam.p1 = arg1;
        mParam.p2 = arg2;
        mParam.p3 = arg3;
        mParam.p4 = arg4;
        mParam.p5 = arg5;
        return run();
    }
}
