/*
 * Tests how ApiTask retries and calls back, using a scripted api and a policy that allows one
 * retry. call queues the replies, starts the task with a separate api loop and the main loop, then
 * drives each attempt. It waits for the api thread to pass a marker task, then advances the main
 * looper 5 s so the callback and any retry delay run. Each callback is recorded as "result/error
 * message", and the tests compare that list.
 */
package ashy.earl.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.Task;
import ashy.earl.common.util.DefaultRetryPolicy;
import ashy.earl.common.util.Retryable;

@RunWith(RobolectricTestRunner.class)
public class ApiTaskTest {
    /** Answers each request with the next scripted reply, a String or an exception. */
    private static class EchoApi extends AbsApiBase<Deque<Object>, String, IOException> {
        EchoApi() {
            super("echo");
        }

        @Override
        public IOException convertError(Throwable e) {
            // IOExceptions pass through unchanged. Anything else is wrapped, so the message is the
            // cause's toString, for example "java.lang.IllegalStateException: still down".
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        @Override
        public String request(Deque<Object> replies) {
            // Takes the head of the script. An empty script yields null, which is returned as a
            // null result.
            Object reply = replies.poll();
            if (reply instanceof RuntimeException) {
                throw (RuntimeException) reply;
            }
            return (String) reply;
        }
    }

    /** The default back-off, giving up after the first retry. */
    private static class OneRetry extends DefaultRetryPolicy<IOException> {
        /**
         * Counts errors over the whole task. call makes a new policy for each task, so counts
         * never carry over.
         */
        private int mErrors;

        @Override
        protected boolean maybeRetryImpl(Retryable<? super IOException> api, IOException e) {
            // First error: the count becomes 1, 1 <= 1, and the default back-off decides. Second
            // error: the count becomes 2, the test fails, and the super call is skipped, so the
            // task gives up.
            return ++mErrors <= 1 && super.maybeRetryImpl(api, e);
        }
    }

    /**
     * Each test instance gets its own api loop thread.
     */
    private final MessageLoop mApiLoop = MessageLoop.prepare("api-test");
    private final List<String> mResults = new ArrayList<>();

    private void call(Object... replies) throws Exception {
        // A concurrent deque, because replies are polled on the api thread while the test thread
        // checks for emptiness at the end.
        Deque<Object> script = new ConcurrentLinkedDeque<>(List.of(replies));
        // The callback records the result and only the error's message, so a null error shows as
        // "null".
        new ApiTask<>(script, new EchoApi(), (result, error) -> mResults.add(result + "/"
                + (error == null ? null : error.getMessage())), new OneRetry(), mApiLoop,
                MessageLoop.current()).go();
        // Each attempt runs the request on the api thread, then the callback on the main loop,
        // where a retry waits 5 s.
        for (int attempt = 0; attempt < replies.length; attempt++) {
            // The latch opens when the api loop runs this marker, after the attempt queued before
            // it.
            CountDownLatch requested = new CountDownLatch(1);
            mApiLoop.postTask(new Task() {
                @Override
                public void run() {
                    requested.countDown();
                }
            });
            // Fails the test if the api loop does not reach the marker within 5 s of real time.
            assertTrue(requested.await(5, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        // Every scripted reply was consumed, so the number of attempts equals the number of
        // replies.
        assertTrue(script.isEmpty());
    }

    @Test
    public void retriesThenCallsBackWithTheError() throws Exception {
        // Two failures: the first is retried and the second exhausts the policy. The callback runs
        // once, with a null result and the wrapped last error.
        call(new IllegalStateException("down"), new IllegalStateException("still down"));
        assertEquals(List.of("null/java.lang.IllegalStateException: still down"), mResults);
    }

    @Test
    public void retryThatSucceedsCallsBackWithTheResult() throws Exception {
        // Fails once, then "pong" on the retry, so the only callback carries the result and no
        // error.
        call(new IllegalStateException("down"), "pong");
        assertEquals(List.of("pong/null"), mResults);
    }
}
