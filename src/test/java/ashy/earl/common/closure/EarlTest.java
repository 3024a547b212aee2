/*
 * Exercises the closure helpers. The Method objects wrap a StringBuilder operation, and bind or
 * obtain pair it with a target and arguments. The tests run the resulting closures directly, by
 * parameters, or as posted tasks. The shared builder accumulates text, so each expected string
 * includes every earlier call, and the pool size shows whether a closure went back to the pool.
 */
package ashy.earl.common.closure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.Task;

@RunWith(RobolectricTestRunner.class)
public class EarlTest {
    /**
     * Returns the whole builder text after appending, so each result shows the accumulated state.
     */
    private static final Method1_0<StringBuilder, String, String> append =
            new Method1_0<StringBuilder, String, String>(StringBuilder.class, "append") {
                @Override
                public String run(StringBuilder sb, @NonNull Params1<String> p) {
                    return sb.append(p.p1).toString();
                }
            };

    private static final Method2_0<StringBuilder, String, String, Integer> repeat =
            new Method2_0<StringBuilder, String, String, Integer>(StringBuilder.class, "repeat") {
                @Override
                public String run(StringBuilder sb, @NonNull Params2<String, Integer> p) {
                    // With p1 "b" and p2 2 this appends "bb".
                    return sb.append(p.p1.repeat(p.p2)).toString();
                }
            };

    @Test
    public void boundClosureRunsDirectlyOrAsPostedTask() {
        StringBuilder sb = new StringBuilder();
        assertEquals("a", Earl.bind(append, sb, "a").run());
        // Trace: "a" is already there, one argument is bound and 2 is passed at run, giving "abb";
        // "c" then gives "abbc".
        assertEquals("abb", Closure2_0.obtain(repeat, sb, "b").run(2));
        assertEquals("abbc", append.runByParam(sb, "c"));

        // Read before posting, so a growth of exactly one means this closure was recycled.
        int pooled = Closure1_0.getPoolSize();
        MessageLoop.current().postTask(Earl.bind(append, sb, "d").task());
        // A posted task runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abbcd", sb.toString());
        // The task recycled its closure after running it.
        assertEquals(pooled + 1, Closure1_0.getPoolSize());
    }

    @Test
    public void canceledClosureTaskRecyclesWithoutRunning() {
        StringBuilder sb = new StringBuilder();
        Closure1_0<StringBuilder, String, String> closure = Earl.bind(append, sb, "x");
        // Kept before posting so the test can see the bound argument after the closure is
        // recycled.
        Params1<String> params = closure.getParams();
        int pooled = Closure1_0.getPoolSize();
        Task task = MessageLoop.current().postTask(closure.task());
        task.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was appended, so the canceled task never ran.
        assertEquals("", sb.toString());
        assertEquals(pooled + 1, Closure1_0.getPoolSize());
        // Recycling cleared the bound argument.
        assertNull(params.p1);
    }
}
