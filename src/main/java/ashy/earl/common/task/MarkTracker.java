/*
 * Records timestamped marks, each with SystemClock uptime and thread id, for one piece of work,
 * and prints them as a timeline of gaps between consecutive marks. Marks and finished sub-trackers
 * are accepted until finish, which stamps the finish time and sorts the sub-trackers by it; later
 * additions are ignored. When printed, each sub-tracker is nested, with a longer prefix, under the
 * first mark timed at or after its finish. toList writes the timeline into a StringBuilder, and
 * logTracker writes it to the log. logInMainThread moves logging to the main looper's thread.
 */
package ashy.earl.common.task;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import ashy.earl.common.util.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 耗时检测工具！
 * 通过enableLog(true)或开启"Job"的调试日志来打印记录
 * 通过{@link #addMark(String)}标记性能关键停留点
 * 通过{@link #finish(String)}结束追踪，不主动结束将无法用于子追踪
 * 通过{@link #addSubMarkTracker(MarkTracker)}表明此耗时关键点中包含的子追踪
 * 通过{@link #logTracker(String)}，打印记录！
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MarkTracker {

    private static final String PREFIX = "...";

    private final String mTrackTag;
    private boolean mFinished;
    private long mFinishTime;
    private String mFinishTitle;
    private static boolean sEnableLog;
    /**
     * Captured when the class loads; logInMainThread compares against it to decide whether to
     * post.
     */
    private static Thread sMainThread = Looper.getMainLooper().getThread();

    private List<Mark> mMarks = new ArrayList<>();
    private LinkedList<MarkTracker> mSubTrackers;

    /**
     * 针对{@link #mSubTrackers} 按照完成时间正序排列
     */
    private static TrackerComparator sTrackerComparator = new TrackerComparator();

    public MarkTracker(String tag) {
        mTrackTag = tag;
    }

    public static void enableLog(boolean enable) {
        sEnableLog = enable;
    }

    public static boolean shouldLog() {
        return sEnableLog || L.loggable("Job", Log.DEBUG);
    }

    public void addMark(String mark) {
        // The timestamp is taken before the lock, so it reflects when addMark was called. A mark
        // that arrives after finish is not stored.
        Mark m = new Mark();
        m.mark = mark;
        m.threadId = Thread.currentThread().getId();
        m.time = SystemClock.uptimeMillis();

        synchronized (this) {
            if (mFinished) {
                L.w("MarkTracker", "add mark after finished, mark:%s", mark);
                return;
            }

            mMarks.add(m);
        }
    }

    public void addSubMarkTracker(MarkTracker subTracker) {
        if (subTracker == null) {
            return;
        }
        // A sub-tracker must be finished because its finish time decides where it is printed. A
        // sub-tracker without marks is not added.
        if (!subTracker.mFinished) {
            throw new IllegalStateException("sub tracker not finish!");
        }
        if (subTracker.mMarks.isEmpty()) {
            L.w("MarkTracker", "add sub empty tracker - ignored");
            return;
        }

        synchronized (this) {
            if (mFinished) {
                L.w("MarkTracker", "add sub tracker after finished, track:%s", subTracker);
                return;
            }

            if (mSubTrackers == null) {
                mSubTrackers = new LinkedList<>();
            }
            mSubTrackers.add(subTracker);
        }
    }

    private long getTotalDuration() {
        // Span from the first to the last mark, ignoring finish time: marks at 100, 130 and 180
        // give 80 ms, and a single mark gives 0.
        if (mMarks.size() == 0) {
            return 0;
        }
        long startTime = mMarks.get(0).time;
        long endTime = mMarks.get(mMarks.size() - 1).time;
        return endTime - startTime;
    }

    /**
     * 列表化数据，可以限定前缀
     */
    public void toList(String prefix, StringBuilder builder) {
        long totalDuration = getTotalDuration();
        // %-4d left-aligns the number in four columns, so 7 prints as "7   ".
        String des0 = String.format(Locale.CHINA, "%s(%-4d ms) %s", prefix, totalDuration, mFinishTitle);
        builder.append(mTrackTag).append("--").append(des0).append("\n");

        if (mMarks.isEmpty()) {
            return;
        }
        long realStartTime = mMarks.get(0).time;
        long lastEndTime = realStartTime;
        // Works on a copy because printing consumes sub-trackers; this keeps mSubTrackers intact
        // for later calls.
        LinkedList<MarkTracker> subTrackers =
                mSubTrackers == null || mSubTrackers.isEmpty() ? null : new LinkedList<>(mSubTrackers);

        for (Mark mark : mMarks) {
            long time = mark.time;
            // Each line shows the gap since the previous mark; the first mark shows +0.
            String des = String.format(Locale.CHINA, "%s(+%-4d) [%-4d] %s", prefix, (time - lastEndTime), mark.threadId,
                    mark.mark);
            builder.append(mTrackTag).append("--").append(des).append("\n");

            // Prints the sub-trackers that finished at or before this mark. With marks at 100 and
            // 150 and a sub-tracker finished at 120, the sub-tracker appears after the 150 line. A
            // sub-tracker that finishes after the last mark is not printed.
            subTrackerToList(subTrackers, time, prefix, builder);

            lastEndTime = time;
        }
    }

    private void subTrackerToList(LinkedList<MarkTracker> subTrackers, long lastEndTime, String prefix,
                                  StringBuilder builder) {
        if (subTrackers == null || subTrackers.isEmpty()) {
            return;
        }

        MarkTracker f = subTrackers.getFirst();
        if (f.mFinishTime > lastEndTime) {
            return;
        }

        // finish sorts the list by finish time, so the loop stops at the first later one. Each
        // printed sub-tracker is removed, so it appears only once.
        while (!subTrackers.isEmpty()) {
            f = subTrackers.getFirst();
            if (f.mFinishTime > lastEndTime) {
                break;
            }

            // Recurses with "..." appended to the prefix, so each nesting level is indented
            // further.
            f.toList(prefix + PREFIX, builder);
            subTrackers.pollFirst();
        }
    }

    public void logTracker(String headTitle) {
        logTracker(headTitle, false);
    }

    public void logTracker(String headTitle, boolean withLevelError) {
        long totalDuration = getTotalDuration();
        String des0 = String.format(Locale.CHINA, "%s(%-4d ms) %s", headTitle, totalDuration, mFinishTitle);

        if (withLevelError) {
            L.e(mTrackTag, des0);
        } else {
            L.i(mTrackTag, des0);
        }

        if (mMarks.isEmpty()) {
            return;
        }
        long realStartTime = mMarks.get(0).time;
        long lastEndTime = realStartTime;
        LinkedList<MarkTracker> subTrackers =
                mSubTrackers == null || mSubTrackers.isEmpty() ? null : new LinkedList<>(mSubTrackers);
        for (Mark mark : mMarks) {
            long time = mark.time;
            String des =
                    String.format(Locale.CHINA, "%s(+%-4d) [%-4d] %s", headTitle, (time - lastEndTime), mark.threadId,
                            mark.mark);

            if (withLevelError) {
                L.w(mTrackTag, des);
            } else {
                L.d(mTrackTag, des);
            }

            logSubTracker(subTrackers, time, headTitle, withLevelError);

            lastEndTime = time;
        }
    }

    private void logSubTracker(LinkedList<MarkTracker> subTrackers, long lastEndTime, String headTitle,
                               boolean withLevelError) {
        if (subTrackers == null || subTrackers.isEmpty()) {
            return;
        }

        MarkTracker f = subTrackers.getFirst();
        if (f.mFinishTime > lastEndTime) {
            return;
        }

        while (!subTrackers.isEmpty()) {
            f = subTrackers.getFirst();
            if (f.mFinishTime > lastEndTime) {
                break;
            }

            // Same consumption and nesting as subTrackerToList, but logged; the error flag is
            // passed down to the sub-trackers.
            f.logTracker(headTitle + PREFIX, withLevelError);
            subTrackers.pollFirst();
        }
    }

    public void finish(String title) {
        synchronized (this) {
            if (mFinished) {
                L.w(mTrackTag, "already finished!");
                return;
            }

            mFinished = true;
            // Uses the same uptime clock as the marks, so sub-tracker placement compares like with
            // like.
            mFinishTime = SystemClock.uptimeMillis();
        }
        mFinishTitle = title;
        if (mSubTrackers != null) {
            // mSubTrackers will not add any items when finished
            Collections.sort(mSubTrackers, sTrackerComparator);
        }
    }

    /**
     * 在主线程打印记录，非主线程时切换到主线程
     */
    public void logInMainThread() {
        if (Thread.currentThread() == sMainThread) {
            logTracker("");
        } else {
            // Posting runs logTracker later on the main thread, so the output may appear after
            // this method returns.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    logTracker("");
                }
            });
        }
    }

    private static class Mark {
        public String mark;
        public long time;
        public long threadId;
    }

    private static class TrackerComparator implements Comparator<MarkTracker> {
        @Override
        public int compare(MarkTracker o1, MarkTracker o2) {
            // Orders ascending by finish time, using the difference of the two times cast to int.
            return (int) (o1.mFinishTime - o2.mFinishTime);
        }
    }
}
