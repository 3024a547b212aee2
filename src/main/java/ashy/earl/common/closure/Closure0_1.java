/*
 * Closure for a Method0_1 taking an empty Params0, whose run rethrows the single exception type e1
 * the method declares; instances come from a private static pool.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

public class Closure0_1<Target, Return, e1 extends Throwable> extends Closure<Target, Return, Params0, e1> {
   private static final Closure.ClosurePool<Closure0_1> POOL = new Closure.ClosurePool<Closure0_1>() {
      @Override
      Closure0_1 create() {
         return new Closure0_1(this);
      }
   };

   private Closure0_1(Closure.ClosurePool pool) {
      super(pool);
   }

   @VisibleForTesting
   public static int getPoolSize() {
      return POOL.getSize();
   }

   /**
    * Takes a pooled instance and binds method and target. When profiling is on, the RunInfo is
    * obtained here so that the creating thread is recorded.
    */
   public static <Target, Return, e1 extends Throwable> Closure0_1<Target, Return, e1> obtain(Method0_1<Target, Return, e1> method, Target target) {
      Closure0_1 closure = POOL.obtain();
      closure.mMethod = method;
      closure.mTarget = target;
      closure.mParam = Params0.obtain();
      if (PROFILE_DEBUG) {
         closure.mRunInfo = RunInfo.obtain(method);
      }

      return closure;
   }

   @Override
   public Return run() throws e1 {
      Return result;
      try {
         if (PROFILE_DEBUG) {
            // Covers a closure obtained while profiling was off: the RunInfo is taken at run time,
            // so its birth thread is the running thread.
            if (this.mRunInfo == null) {
               this.mRunInfo = RunInfo.obtain(this.mMethod);
            }

            this.mRunInfo.runStart();
         }

         result = this.mMethod.run(this.mTarget, this.mParam);
      } finally {
         if (PROFILE_DEBUG) {
            this.mRunInfo.runFinish();
            this.mRunInfo = null;
         }

      }

      return result;
   }
}
