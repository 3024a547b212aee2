/*
 * Runs the app setup once on the Robolectric application, then checks what it provides. It checks
 * the stored context and package name and the main loop wrapped from the main Looper. It also
 * checks that a task posted to the db loop runs on a thread named "db", and that a broadcast of
 * the log action reaches a debug listener exactly once.
 */
package ashy.earl.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.Task;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void setUpGivesContextSharedLoopsAndDebugBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every check below depends on this having run first.
        App.appOnCreate(app);
        assertSame(app, App.getAppContext());
        assertEquals(app.getPackageName(), App.getPkg());
        assertSame(MessageLoop.fromLooper(Looper.getMainLooper()), App.getMainLoop());

        // Single-element arrays let the anonymous task write a result, since it can only capture
        // effectively final locals.
        String[] thread = new String[1];
        CountDownLatch ran = new CountDownLatch(1);
        App.getDbLoop().postTask(new Task() {
            @Override
            public void run() {
                thread[0] = Thread.currentThread().getName();
                ran.countDown();
            }
        });
        // The latch gives the wait a limit, and its countDown makes thread[0] visible here once
        // await returns true.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals("db", thread[0]);

        AtomicInteger changes = new AtomicInteger();
        App.INSTANCE.addDebugChangeListener(changes::incrementAndGet);
        app.sendBroadcast(new Intent("ashy.earl.log"));
        // Robolectric holds the broadcast on the paused main looper until it is idled, so the
        // count is read only after delivery.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes.get());
    }
}
