/*
 * Checks Job lifecycle rules with a job that schedules a delayed poll. Canceling drops the tracked
 * task before it runs, and the state becomes canceled. The mark trail keeps its creation and
 * custom marks in order. Finishing twice throws, and starting from another thread is refused while
 * the state stays created.
 */
package ashy.earl.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class JobTest {
    private static class PollJob extends Job {
        final AtomicBoolean polled = new AtomicBoolean();

        PollJob() {
            super("poll");
        }

        @Override
        protected void onStart() {
            addMark("started");
            // Tracked under id 1 with a one-second delay, so it is still pending when stop() runs.
            trackTask(1, MessageLoop.current().postTaskDelayed(new Task() {
                @Override
                public void run() {
                    polled.set(true);
                }
            }, 1000));
        }

        void stop() {
            // Tracked tasks are canceled before finishing, so the poll can never run afterwards.
            cancelAllTrackedTask();
            finishWithCancel("stopped");
        }
    }

    @Test
    public void canceledJobDropsTrackedTasksAndKeepsItsMarks() {
        PollJob job = new PollJob();
        job.start();
        assertEquals(Job.STATE_STARTED, job.getState());
        job.stop();
        // Advances the fake clock past the one-second delay; had the task not been canceled,
        // polled would now be true.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        assertFalse(job.polled.get());
        assertEquals(Job.STATE_FINISH_WITH_CANCEL, job.getState());
        StringBuilder sb = new StringBuilder();
        job.getTracker().toList("", sb);
        String marks = sb.toString();
        // The tracker text starts with the job name, and the creation mark precedes the custom
        // start mark.
        assertTrue(marks, marks.startsWith("poll--") && marks.contains("stopped")
                && marks.indexOf("job-create") < marks.indexOf("started"));
        // A finished job cannot finish again.
        assertThrows(RuntimeException.class, job::stop);
    }

    @Test
    public void jobIsBoundToItsCreatingThread() throws Exception {
        PollJob job = new PollJob();
        Throwable[] error = new Throwable[1];
        Thread other = new Thread(() -> {
            // Throwable is caught because IllegalAccessError is an Error, not an Exception.
            try {
                job.start();
            } catch (Throwable e) {
                error[0] = e;
            }
        });
        other.start();
        // join makes error[0], written on the other thread, visible here.
        other.join();
        assertTrue(error[0] instanceof IllegalAccessError);
        assertEquals(Job.STATE_CREATED, job.getState());
    }
}
