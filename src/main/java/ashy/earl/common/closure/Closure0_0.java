/*
 * Closure for a Method0_0 whose run takes only an empty Params0 and throws no checked exception,
 * with instances reused through a private static pool.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

public class Closure0_0<Target, Return> extends Closure<Target, Return, Params0, RuntimeException> {
   private static final Closure.ClosurePool<Closure0_0> POOL = new Closure.ClosurePool<Closure0_0>() {
      @Override
      Closure0_0 create() {
         return new Closure0_0(this);
      }
   };

   private Closure0_0(Closure.ClosurePool pool) {
      super(pool);
   }

   @VisibleForTesting
   public static int getPoolSize() {
      return POOL.getSize();
   }

   /**
    * Fills a pooled instance. With profiling on, a RunInfo is taken here so that its birth thread
    * is the obtaining thread.
    */
   public static <Target, Return> Closure0_0<Target, Return> obtain(Method0_0<Target, Return> method, Target target) {
      Closure0_0 closure = POOL.obtain();
      closure.mMethod = method;
      closure.mTarget = target;
      closure.mParam = Params0.obtain();
      if (PROFILE_DEBUG) {
         closure.mRunInfo = RunInfo.obtain(method);
      }

      return closure;
   }

   @Override
   public Return run() throws RuntimeException {
      Return result;
      try {
         if (PROFILE_DEBUG) {
            if (this.mRunInfo == null) {
               this.mRunInfo = RunInfo.obtain(this.mMethod);
            }

            this.mRunInfo.runStart();
         }

         result = this.mMethod.run(this.mTarget, this.mParam);
      } finally {
         // Runs even when the method throws, so the timing is still reported and mRunInfo cleared;
         // runFinish has already handed the RunInfo to ProfileManager for recycling.
         if (PROFILE_DEBUG) {
            this.mRunInfo.runFinish();
            this.mRunInfo = null;
         }

      }

      return result;
   }
}
