/*
 * Tests Kotlin closures on a dedicated worker loop. A bound closure runs on the loop it is posted
 * to, and its reply runs on the main loop that created it, with either the result or the
 * exception. A canceled reply hands its result to the release callback instead. The main looper is
 * paused, so replies are delivered only in idleMain.
 */
package ashy.earl.common.task

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KtClosureTest {
    private val events = ArrayList<String>()
    /**
     * A loop on its own thread named "kt-worker", so thread names show where each part ran.
     */
    private val worker = MessageLoop.prepare("kt-worker")

    private fun drainWorker() {
        // Once this task has run, the test assumes that tasks posted earlier have finished, since
        // the worker runs them in posting order.
        val latch = CountDownLatch(1)
        bindL { latch.countDown() } runOn worker
        assertTrue(latch.await(5, TimeUnit.SECONDS))
    }

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    private fun thread() = Thread.currentThread().name

    @Test
    fun boundClosureRunsOnLoopAndRepliesOnCaller() {
        val sum = { a: Int, b: Int -> "${a + b}@${thread()}" }
        worker.postTask(bind(sum, 1, 2) reply { r, e -> events.add("$r $e on ${thread()}") })
        worker.postTask(bindL<String> { throw IllegalStateException("boom") } reply { r, e ->
            events.add("$r ${e?.message}")
        })
        drainWorker()
        idleMain()
        val main = Looper.getMainLooper().thread.name
        // The sum was built on the worker with no error, the reply ran on the main thread, and the
        // throwing closure replied with a null result and the exception message.
        assertEquals(listOf("3@kt-worker null on $main", "null boom"), events)
    }

    @Test
    fun nullArgumentReachesTheFunction() {
        // The null reaches the lambda as an argument instead of being rejected at bind.
        bind({ s: String? -> events.add("got $s") }, null).run()
        assertEquals(listOf("got null"), events)
    }

    @Test
    fun canceledReplyReleasesResult() {
        val task = bind({ -> "res" }).replyWithRelease({ r, _ -> events.add("reply $r") },
            { r -> events.add("release $r on ${thread()}") })
        worker.postTask(task)
        drainWorker()
        // Canceled after the run, before the main loop (paused) delivers the reply.
        task.cancel()
        // The reply would be delivered now, but the cancel suppresses it.
        idleMain()
        // The release runs on the worker, so the worker is drained again before checking.
        drainWorker()
        assertEquals(listOf("release res on kt-worker"), events)
    }
}
