/*
 * Closure for a Method0_2 taking an empty Params0, whose run may throw either of two exception
 * types; instances are reused through a private static pool.
 */
package ashy.earl.common.closure;

import androidx.annotation.VisibleForTesting;

public class Closure0_2<Target, Return, e1 extends Throwable, e2 extends Throwable> extends Closure<Target, Return, Params0, Throwable> {
   private static final Closure.ClosurePool<Closure0_2> POOL = new Closure.ClosurePool<Closure0_2>() {
      @Override
      Closure0_2 create() {
         return new Closure0_2(this);
      }
   };

   private Closure0_2(Closure.ClosurePool pool) {
      super(pool);
   }

   @VisibleForTesting
   public static int getPoolSize() {
      return POOL.getSize();
   }

   public static <Target, Return, e1 extends Throwable, e2 extends Throwable> Closure0_2<Target, Return, e1, e2> obtain(Method0_2<Target, Return, e1, e2> method, Target target) {
      Closure0_2 closure = POOL.obtain();
      closure.mMethod = method;
      closure.mTarget = target;
      closure.mParam = Params0.obtain();
      if (PROFILE_DEBUG) {
         closure.mRunInfo = RunInfo.obtain(method);
      }

      return closure;
   }

   @Override
   public Return run() throws e1, e2 {
      // The stored field is typed by the base class, so it is cast back to Method0_2 to make the
      // call's declared exceptions match run's e1 and e2.
      Method0_2<Target, Return, e1, e2> method = (Method0_2<Target, Return, e1, e2>) this.mMethod;

      Return result;
      try {
         if (PROFILE_DEBUG) {
            if (this.mRunInfo == null) {
               this.mRunInfo = RunInfo.obtain(this.mMethod);
            }

            this.mRunInfo.runStart();
         }

         result = method.run(this.mTarget, this.mParam);
      } finally {
         // In finally so that a failed call still reports its timing; mRunInfo is cleared because
         // ProfileManager recycles the RunInfo.
         if (PROFILE_DEBUG) {
            this.mRunInfo.runFinish();
            this.mRunInfo = null;
         }

      }

      return result;
   }
}
