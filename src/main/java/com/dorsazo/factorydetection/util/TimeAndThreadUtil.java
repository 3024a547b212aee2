/*
 * Process-wide singleton with two executors: a fixed pool of ten threads for one-off background
 * jobs, and a one-thread scheduler for a repeating detection tick. Both tasks look up their
 * callback through setDealImpl each time they run, so a callback set later still takes effect. A
 * missing callback makes the task throw on the worker thread, not in the caller.
 */
package com.dorsazo.factorydetection.util;

import com.socks.library.KLog;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class TimeAndThreadUtil {
    private static volatile TimeAndThreadUtil sTimeAndThreadUtil;
    /**
     * Core and maximum size are both 10, so the one-second keep-alive never trims threads. At most
     * 128 jobs can wait, and a further execute is rejected with the default abort policy.
     */
    private ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(10, 10, 1, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(128));
    private ScheduledThreadPoolExecutor mTimeExecutor;
    private TimeDealDetectionImpl mTimeDealDetection;
    private ThreadDealImpl mThreadDeal;

    public static TimeAndThreadUtil getInstance() {
        if (sTimeAndThreadUtil == null) {
            synchronized (TimeAndThreadUtil.class) {
                if (sTimeAndThreadUtil == null) {
                    sTimeAndThreadUtil = new TimeAndThreadUtil();
                }
            }
        }
        return sTimeAndThreadUtil;
    }

    public void setDealImpl(TimeDealDetectionImpl timeDealDetection, ThreadDealImpl threadDeal) {
        this.mTimeDealDetection = timeDealDetection;
        this.mThreadDeal = threadDeal;
    }

    public void statrTime(int tiemMillis) {
        KLog.d("stcLog", "time start");
        // The thread is not a daemon, so it can keep the JVM alive until stopTime shuts it down.
        mTimeExecutor = new ScheduledThreadPoolExecutor(1,
                new BasicThreadFactory.Builder().daemon(false)
                        .namingPattern("time").build());
        // The first tick runs at once and then every tiemMillis, so 500 gives ticks at 0, 500 and
        // 1000 ms. A non-positive period makes scheduleAtFixedRate throw, and an exception inside
        // a tick cancels all later ticks.
        mTimeExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (mTimeDealDetection == null) {
                    throw new NullPointerException("TimeDealDetectionImpl interface is null");
                } else {
                    mTimeDealDetection.dealDetection();
                }
            }
        }, 0, tiemMillis, TimeUnit.MILLISECONDS);
    }

    public void stopTime() {
        KLog.d("stcLog", "time stop");
        if (mTimeExecutor != null) {
            // shutdownNow interrupts a tick that is running and drops the ticks still to come.
            // Clearing the field makes stopTime safe to call again.
            mTimeExecutor.shutdownNow();
            mTimeExecutor = null;
        }
    }

    /**
     * Stops the timer only while it still calls timeDeal, so a screen closing after it handed
     * over does not stop the next screen's timer.
     */
    public void stopTime(TimeDealDetectionImpl timeDeal) {
        if (mTimeDealDetection == timeDeal) {
            stopTime();
        }
    }

    public void useThread() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mThreadDeal == null) {
                    throw new NullPointerException("ThreadDealImpl interface is null");
                } else {
                    mThreadDeal.dealThread();
                }
            }
        });
    }

    public interface TimeDealDetectionImpl {
        void dealDetection();
    }

    public interface ThreadDealImpl {
        void dealThread();
    }
}
