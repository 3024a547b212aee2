/*
 * Wraps a Method, its target and pooled params so the call can be run later by a subclass's run.
 * Subclass obtain methods fill a pooled instance, and recycle returns it to its pool, recycling
 * the params and clearing every reference so the instance can be reused. While PROFILE_DEBUG is
 * set, each run is bracketed by a pooled RunInfo. runFinish then hands that RunInfo to the
 * ProfileManager singleton, which folds it into one ProfileInfo per method id and birth/run thread
 * pair.
 */
package ashy.earl.common.closure;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.collection.SparseArrayCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class Closure<Target, Return, Params extends Param, Error extends Throwable> {
   protected static boolean PROFILE_DEBUG = false;
   Method<Target, Return, Params, Error> mMethod;
   /**
    * Link to the next free closure while this one sits in a pool; obtain resets it to null.
    */
   protected Closure mNext;
   Params mParam;
   protected Closure.RunInfo mRunInfo;
   Target mTarget;
   private final Closure.ClosurePool<?> mPool;

   protected Closure(Closure.ClosurePool<?> pool) {
      this.mPool = pool;
   }

   public static void enableDebug(boolean enable) {
      PROFILE_DEBUG = enable;
   }

   public ClosureTask task() {
      return ClosureTask.obatin(this);
   }

   public Params getParams() {
      return this.mParam;
   }

   /**
    * Afterwards every field is null and the instance may be handed to another caller, so neither
    * run nor toString may be used on it again.
    */
   public void recycle() {
      this.mPool.recycle(this);
   }

   public abstract Return run() throws Error;

   @Override
   public String toString() {
      return this.mMethod.clazz.getSimpleName() + "." + this.mMethod.methodName;
   }

   // Linked-list pool of reusable closures, chained through mNext.
   abstract static class ClosurePool<T extends Closure> {
      private static final int MAX_POOL_SIZE = 50;
      private T mPool;
      private int mSize;

      @VisibleForTesting
      public int getSize() {
         return this.mSize;
      }

      /**
       * Pops the list head under the lock. When the pool is empty it calls create outside the lock
       * and returns an instance whose fields the caller must fill.
       */
      T obtain() {
         synchronized (this) {
            if (this.mPool != null) {
               T closure = this.mPool;
               this.mPool = (T) closure.mNext;
               closure.mNext = null;
               --this.mSize;
               return closure;
            }
         }
         return this.create();
      }

      /**
       * Clears the closure before taking the lock, recycling params first because mParam is nulled
       * right after, which requires it to be set. Once mSize exceeds MAX_POOL_SIZE the closure is
       * not linked and is left to the garbage collector.
       */
      void recycle(@NonNull Closure closure) {
         closure.mParam.recycle();
         closure.mMethod = null;
         closure.mParam = null;
         closure.mTarget = null;
         closure.mRunInfo = null;
         synchronized (this) {
            if (this.mSize > MAX_POOL_SIZE) {
               return;
            }
            closure.mNext = this.mPool;
            this.mPool = (T) closure;
            ++this.mSize;
         }
      }

      abstract T create();
   }

   /**
    * Aggregated timings, in milliseconds of elapsedRealtime, for one method created on one birth
    * thread and run on one run thread.
    */
   public static final class ProfileInfo {
      public final Thread birthThread;
      public int count;
      public final Class clazz;
      public final String methodName;
      public long maxRunTime;
      public final Thread runThread;
      public long totalRunTime;

      public ProfileInfo(Thread birthThread, Thread runThread, String methodName, Class clazz) {
         this.birthThread = birthThread;
         this.runThread = runThread;
         this.methodName = methodName;
         this.clazz = clazz;
      }

      private static String threadName(Thread thread) {
         return thread == null ? null : thread.getName();
      }

      /**
       * A run with no start time is ignored, and a started run always counts. Its duration is
       * added only when it ended and took positive time: for start 1000 and end 1030, totalRunTime
       * grows by 30 and maxRunTime becomes at least 30.
       */
      public void appendRunInfo(@NonNull Closure.RunInfo info) {
         if (info.startTime <= 0L) {
            return;
         }

         ++this.count;
         if (info.endTime > 0L) {
            long runTime = info.endTime - info.startTime;
            if (runTime > 0L) {
               this.totalRunTime += runTime;
               this.maxRunTime = Math.max(runTime, this.maxRunTime);
            }
         }

      }

      @Override
      public String toString() {
         return "{count=" + this.count + ", totalRun=" + this.totalRunTime + ", maxRun=" + this.maxRunTime + ", birth=" + threadName(this.birthThread) + ", run=" + threadName(this.runThread) + ", method='" + this.methodName + '\'' + ", class=" + this.clazz.getSimpleName() + '}';
      }
   }

   public static final class RunInfo {
      private static final Object LOCK = new Object();
      private static final int POOL_SIZE = 100;
      private static Closure.RunInfo sPool;
      private static int sSize;
      public Thread birthThread;
      public long endTime;
      private Closure.RunInfo mNext;
      public Method method;
      public Thread runThread;
      public long startTime;

      /**
       * Reuses a pooled instance or allocates one, then records the calling thread as the birth
       * thread. Start and end times are left for runStart and runFinish to write.
       */
      public static Closure.RunInfo obtain(Method method) {
         Closure.RunInfo info = null;
         synchronized (LOCK) {
            if (sPool != null) {
               info = sPool;
               sPool = info.mNext;
               info.mNext = null;
               --sSize;
            }
         }

         if (info == null) {
            info = new Closure.RunInfo();
         }

         info.birthThread = Thread.currentThread();
         info.method = method;
         return info;
      }

      /**
       * Drops thread and method references and keeps at most POOL_SIZE free instances; extra ones
       * go to the garbage collector.
       */
      public void recycle() {
         this.method = null;
         this.birthThread = null;
         this.runThread = null;
         synchronized (LOCK) {
            if (sSize >= POOL_SIZE) {
               return;
            }
            this.mNext = sPool;
            sPool = this;
            ++sSize;
         }
      }

      /**
       * ProfileManager recycles this instance, so callers must drop their reference after this
       * call, as the closures do.
       */
      public void runFinish() {
         this.endTime = SystemClock.elapsedRealtime();
         ProfileManager.get().newRunInfo(this);
      }

      public void runStart() {
         this.startTime = SystemClock.elapsedRealtime();
         this.runThread = Thread.currentThread();
      }
   }

   /**
    * Process-wide collector of ProfileInfo records; every read and write of its collections is
    * synchronized on the singleton.
    */
   public static final class ProfileManager {
      private static final int CAPACITY = 4;
      private static Closure.ProfileManager sSelf = new Closure.ProfileManager();
      private List<Closure.ProfileInfo> mProfileInfos;
      private SparseArrayCompat<Closure.ProfileManager.SimpleList> mProfileMap;

      private ProfileManager() {
         this.mProfileInfos = new ArrayList<>();
         this.mProfileMap = new SparseArrayCompat<>();
      }

      public static Closure.ProfileManager get() {
         return sSelf;
      }

      /**
       * Returns a copy of the list, but the ProfileInfo objects in it are shared and keep changing
       * as runs arrive.
       */
      public List<Closure.ProfileInfo> getAllProfileInfos() {
         synchronized (this) {
            return new ArrayList<>(this.mProfileInfos);
         }
      }

      public void newRunInfo(Closure.RunInfo info) {
         if (info == null) {
            return;
         }

         synchronized (this) {
            // Profiles are grouped per method id, then per birth/run thread pair.
            SimpleList list = this.mProfileMap.get(info.method.id);
            Closure.ProfileInfo profileInfo;
            if (list == null) {
               SimpleList newList = new SimpleList(CAPACITY);
               this.mProfileMap.put(info.method.id, newList);
               profileInfo = new Closure.ProfileInfo(info.birthThread, info.runThread, info.method.methodName, info.method.clazz);
               newList.add(profileInfo);
               this.mProfileInfos.add(profileInfo);
            } else {
               profileInfo = list.find(info);
               if (profileInfo == null) {
                  profileInfo = new Closure.ProfileInfo(info.birthThread, info.runThread, info.method.methodName, info.method.clazz);
                  list.add(profileInfo);
                  this.mProfileInfos.add(profileInfo);
               }
            }
            profileInfo.appendRunInfo(info);
         }
         // Recycled outside the lock; the RunInfo must not be used after this.
         info.recycle();
      }

      /**
       * Append-only array that grows by the initial capacity each time it fills: with capacity 4,
       * the fifth add copies into an array of 8.
       */
      private static class SimpleList {
         private final int mCapactiy;
         ProfileInfo[] list;
         private int mSize;

         public SimpleList(int capacity) {
            this.mCapactiy = capacity;
            this.list = new ProfileInfo[capacity];
         }

         public void add(ProfileInfo info) {
            if (this.mSize >= this.list.length) {
               ProfileInfo[] grown = new ProfileInfo[this.list.length + this.mCapactiy];
               System.arraycopy(this.list, 0, grown, 0, this.list.length);
               this.list = grown;
            }

            this.list[this.mSize++] = info;
         }

         /**
          * Linear scan matching both threads by reference; returns null when no record has that
          * pair.
          */
         public ProfileInfo find(@NonNull Closure.RunInfo info) {
            ProfileInfo[] infos = this.list;
            int size = this.mSize;

            for (int i = 0; i < size; ++i) {
               ProfileInfo candidate = infos[i];
               if (candidate.birthThread == info.birthThread && candidate.runThread == info.runThread) {
                  return candidate;
               }
            }

            return null;
         }
      }
   }
}
