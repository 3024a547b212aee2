/*
 * Tests retry policies for Retryable. DefaultRetryPolicy backs off in fixed steps and resets on
 * success; NoRetry refuses; DefaultNetworkRetryPolicy holds offline failures until a connectivity
 * broadcast arrives. Api counts retryImpl calls, and the main looper clock is advanced with
 * idleFor so each test can see the exact millisecond a retry fires.
 */
package ashy.earl.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ashy.earl.common.app.App;

@RunWith(RobolectricTestRunner.class)
public class RetryPolicyTest {
    /**
     * Test Retryable; fail reports a "down" error and returns markError's result, which is true
     * when a retry is scheduled.
     */
    private static class Api extends Retryable<String> {
        int retries;
        /** Set: a retry does its work at once and ends ok. */
        boolean okOnRetry;
        boolean ok;

        Api(RetryPolicyBase<String> policy) {
            super("api", policy);
        }

        boolean fail() {
            // Every failure is preceded by a working state, as a real call would be.
            markWorking();
            return markError("down");
        }

        @Override
        protected void retryImpl() {
            retries++;
            if (okOnRetry) {
                markWorking();
                markOk();
                ok = true;
            }
        }
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Fails count times and checks each retry comes exactly delay ms later. */
    private static void failEach(Api api, long delay, int count) {
        for (int i = 0; i < count; i++) {
            int before = api.retries;
            assertTrue(api.fail());
            // One millisecond short of the delay no retry has run, and at the exact delay one has;
            // with 5000 that means nothing at 4999 ms and one retry at 5000 ms.
            idleFor(delay - 1);
            assertEquals(before, api.retries);
            idleFor(1);
            assertEquals(before + 1, api.retries);
        }
    }

    @Test
    public void defaultPolicyBacksOffInSteps() {
        Api api = new Api(new DefaultRetryPolicy<>());
        // The delay grows in steps: 10 failures at 5 s, then 20 at 60 s, then 30 at 300 s, then 30
        // min for the 61st failure.
        failEach(api, 5_000, 10);
        failEach(api, 60_000, 20);
        failEach(api, 300_000, 30);
        failEach(api, 1_800_000, 1);

        // Success resets the back-off, and a success while a retry waits cancels that retry.
        api.markWorking();
        // A success resets the step count, so the next failure waits 5 s again.
        api.markOk();
        failEach(api, 5_000, 1);
        int retries = api.retries;
        // A retry is now scheduled for 5 s; the success before it fires means that after 5000 ms
        // the count is unchanged.
        assertTrue(api.fail());
        api.markWorking();
        api.markOk();
        idleFor(5_000);
        assertEquals(retries, api.retries);

        // NoRetry makes markError return false, so no retry is scheduled.
        assertFalse(new Api(new NoRetry<>()).fail());
    }

    /** Offline failures wait for the network; when it returns, every waiting api is retried, even one that ends ok at once. */
    @Test
    public void networkPolicyWaitsForTheNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        App.appOnCreate(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored after the offline part.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Only "fatal" is refused; any other error may be retried.
        DefaultNetworkRetryPolicy<String> policy = new DefaultNetworkRetryPolicy<String>() {
            @Override
            public boolean shouldRetry(Retryable<? super String> r, String e) {
                return !e.equals("fatal");
            }
        };
        Api first = new Api(policy);
        Api second = new Api(policy);
        Api refused = new Api(policy);
        first.okOnRetry = true;
        second.okOnRetry = true;

        // No active network: failures now wait for connectivity instead of a timer.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(first.fail());
        assertTrue(second.fail());
        // refused once while waiting, then waiting again: retried once when the network returns
        assertTrue(refused.fail());
        // While refused is waiting, a fatal error is refused, and then it fails again.
        refused.markWorking();
        assertFalse(refused.markError("fatal"));
        assertTrue(refused.fail());
        // Even after 60 s nothing has been retried while offline.
        idleFor(60_000);
        assertEquals(0, first.retries + second.retries + refused.retries);

        shadowOf(cm).setActiveNetworkInfo(online);
        // The connectivity broadcast with the network back triggers the waiting retries;
        // idleFor(0) delivers it without moving the clock.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(0);
        assertEquals(1, first.retries);
        assertEquals(1, second.retries);
        // refused failed twice but is retried only once.
        assertEquals(1, refused.retries);
        // second was retried even though first's retry ended ok at once.
        assertTrue(first.ok && second.ok);

        // The policy still refuses a fatal error after a success.
        first.markWorking();
        assertFalse(first.markError("fatal"));
    }
}
