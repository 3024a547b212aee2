/*
 * Tests RarTask, which runs a work closure and hands its result to a reply closure on the main
 * looper, with an optional release closure for a result that will not be replied. Each test posts
 * the task to a fresh MessageLoop, waits for that loop with drain, then idles the Robolectric main
 * looper so that queued replies run. The closures append strings to mEvents that include the
 * current thread's name, so each assertion checks both what ran and on which thread. Cancelling
 * before the run, after the run or after the reply gives three different outcomes.
 */
package ashy.earl.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ashy.earl.common.closure.Closure0_0;
import ashy.earl.common.closure.Closure1_0;
import ashy.earl.common.closure.Closure2_0;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.closure.Params2;

@RunWith(RobolectricTestRunner.class)
public class RarTaskTest {
    /**
     * Shared log that reply and release append to; each test compares the whole list, so both
     * order and count matter.
     */
    private final List<String> mEvents = new ArrayList<>();

    /**
     * Returns the name of the thread it runs on, e.g. "result@rar-worker" when run on the loop
     * prepared as "rar-worker".
     */
    private final Method0_0<RarTaskTest, String> work =
            new Method0_0<RarTaskTest, String>(RarTaskTest.class, "work") {
                @Override
                public String run(RarTaskTest t, @NonNull Params0 p) {
                    return "result@" + Thread.currentThread().getName();
                }
            };

    /**
     * p1 is work's result and p2 an exception; on success p2 is null, so the entry ends in "
     * null".
     */
    private final Method2_0<RarTaskTest, Void, String, RuntimeException> reply =
            new Method2_0<RarTaskTest, Void, String, RuntimeException>(RarTaskTest.class, "reply") {
                @Override
                public Void run(RarTaskTest t, @NonNull Params2<String, RuntimeException> p) {
                    mEvents.add(p.p1 + " on " + Thread.currentThread().getName() + " " + p.p2);
                    return null;
                }
            };

    /**
     * Records a result that is handed back instead of replied.
     */
    private final Method1_0<RarTaskTest, Void, String> release =
            new Method1_0<RarTaskTest, Void, String>(RarTaskTest.class, "release") {
                @Override
                public Void run(RarTaskTest t, @NonNull Params1<String> p) {
                    mEvents.add("released " + p.p1);
                    return null;
                }
            };

    /** Waits until every task posted to loop so far has run. */
    private static void drain(MessageLoop loop) throws InterruptedException {
        // The task posted here counts the latch down; await gives up after 5 seconds and the
        // assertTrue then fails instead of hanging the test.
        CountDownLatch latch = new CountDownLatch(1);
        loop.postTask(new Task() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void repliesOnCallersLoop() throws Exception {
        MessageLoop worker = MessageLoop.prepare("rar-worker");
        worker.postTask(new RarTask(Closure0_0.obtain(work, this), Closure2_0.obtain(reply, this)));
        drain(worker);
        // The reply is queued for the main looper, so mEvents stays empty until this idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
        String main = Looper.getMainLooper().getThread().getName();
        assertEquals(List.of("result@rar-worker on " + main + " null"), mEvents);
    }

    @Test
    public void canceledAfterRunReleasesResultInsteadOfReplying() throws Exception {
        MessageLoop worker = MessageLoop.prepare("rar-release");
        RarTask task = new RarTask(Closure0_0.obtain(work, this), Closure2_0.obtain(reply, this),
                Closure1_0.obtain(release, this));
        worker.postTask(task);
        drain(worker);
        // Work has run but the reply has not been delivered yet; the expected outcome is one
        // release and no reply.
        task.cancel();
        // The second drain and the idle give a release queued on either loop the chance to run
        // before the check.
        drain(worker);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("released result@rar-release"), mEvents);
    }

    @Test
    public void canceledAfterReplyReleasesNothing() throws Exception {
        MessageLoop worker = MessageLoop.prepare("rar-replied");
        RarTask task = new RarTask(Closure0_0.obtain(work, this), Closure2_0.obtain(reply, this),
                Closure1_0.obtain(release, this));
        worker.postTask(task);
        drain(worker);
        shadowOf(Looper.getMainLooper()).idle();
        // The reply has already run, so cancelling now must add nothing, neither a release nor a
        // second reply.
        task.cancel();
        drain(worker);
        String main = Looper.getMainLooper().getThread().getName();
        assertEquals(List.of("result@rar-replied on " + main + " null"), mEvents);
    }

    @Test
    public void canceledBeforeRunDoesNothing() {
        // No loop is used: run is called directly on the test thread after cancel, and the test
        // expects no event at all.
        RarTask task = new RarTask(Closure0_0.obtain(work, this), Closure2_0.obtain(reply, this));
        task.cancel();
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mEvents.isEmpty());
    }
}
