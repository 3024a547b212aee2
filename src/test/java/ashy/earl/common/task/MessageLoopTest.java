/*
 * Tests MessageLoop ordering and cancellation. A worker loop runs tasks on its own thread and
 * drops tasks after quit. On the main loop, immediate tasks run before delayed ones, and delayed
 * tasks run by due time rather than posting order. A canceled task never runs, whether it was
 * canceled before or after posting.
 */
package ashy.earl.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageLoopTest {
    private final List<String> mRan = new ArrayList<>();

    /**
     * Each task appends its name, so mRan shows which tasks ran and in what order.
     */
    private Task record(String name) {
        return new Task() {
            @Override
            public void run() {
                mRan.add(name);
            }
        };
    }

    private static void idleFor(long ms) {
        // Robolectric's main looper is paused, so time and queued tasks advance only through calls
        // like this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void workerLoopRunsTasksOnItsThreadUntilQuit() throws Exception {
        MessageLoop loop = MessageLoop.prepare("worker");
        CountDownLatch done = new CountDownLatch(1);
        final MessageLoop[] seen = new MessageLoop[1];
        final String[] thread = new String[1];
        loop.postTask(new Task() {
            @Override
            public void run() {
                seen[0] = MessageLoop.current();
                thread[0] = Thread.currentThread().getName();
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertSame(loop, seen[0]);
        assertEquals("worker", thread[0]);

        loop.quit();
        CountDownLatch after = new CountDownLatch(1);
        loop.postTask(new Task() {
            @Override
            public void run() {
                after.countDown();
            }
        });
        // Only a 200 ms window is checked, so a task that runs later would go unseen.
        assertFalse(after.await(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void delayedTasksRunByDueTimeAfterImmediateOnes() {
        MessageLoop loop = MessageLoop.current();
        assertSame(loop, MessageLoop.fromLooper(Looper.getMainLooper()));
        loop.postTaskDelayed(record("late"), 200);
        // Due at +100 on the same clock the delay uses; the fake clock does not move by itself, so
        // the time is exact.
        loop.postTaskAtTime(record("early"), SystemClock.uptimeMillis() + 100);
        loop.postTask(record("now"));

        // Trace: "now" runs at once, "early" at +100 and "late" at +200, although "late" was
        // posted first.
        idleFor(0);
        assertEquals(List.of("now"), mRan);
        idleFor(100);
        assertEquals(List.of("now", "early"), mRan);
        idleFor(100);
        assertEquals(List.of("now", "early", "late"), mRan);
    }

    @Test
    public void canceledTaskNeverRuns() {
        MessageLoop loop = MessageLoop.current();
        Task first = loop.postTask(record("first"));
        loop.postTask(record("second"));
        Task delayed = loop.postTaskDelayed(record("delayed"), 50);
        Task canceledEarly = record("canceledEarly");
        // Canceled before posting, so postTask must still skip it.
        canceledEarly.cancel();
        loop.postTask(canceledEarly);

        first.cancel();
        // Both are canceled after posting but before the looper runs, so only "second" runs.
        delayed.cancel();
        idleFor(100);
        assertEquals(List.of("second"), mRan);
        assertTrue(first.isCanceled());
    }
}
