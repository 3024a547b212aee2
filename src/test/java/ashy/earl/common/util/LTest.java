/*
 * Tests the L logger. AndLog sends each record both to the Android log, which ShadowLog captures,
 * and to a UiLog, and tags passed to disableTags reach neither. FileLog writes through App's file
 * loop, so the test waits on that loop before reading the file. tearDown clears the logger and the
 * disabled tags after every test.
 */
package ashy.earl.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ashy.earl.common.app.App;
import ashy.earl.common.task.Task;

@RunWith(RobolectricTestRunner.class)
public class LTest {
    @After
    public void tearDown() {
        // The logger and the disabled tags are set through static calls, so they are reset here to
        // keep one test from affecting the next.
        L.setupLogger(null);
        L.disableTags();
    }

    @Test
    public void logsGoToAndroidLogAndUiExceptDisabledTags() {
        List<String> ui = new ArrayList<>();
        // Only appendLog records anything; the other two callbacks are left empty.
        L.UiLog uiLog = L.UiLog.getInstance(null);
        uiLog.setLogUi(new L.UiLog.LogUi() {
            @Override
            public void headerLogsRemoved(int size) {
            }

            @Override
            public void appendLog(L.UiLog.Log log) {
                ui.add(log.level + " " + log.tag + ": " + log.msg);
            }

            @Override
            public void setLogs(List<L.UiLog.Log> logs) {
            }
        });
        L.setupLogger(new L.AndLog(new L.AndroidLog(), uiLog));
        L.disableTags("noisy");

        // Arguments are formatted into the message: "retry %d" with 3 becomes "retry 3".
        L.w("net", "retry %d", 3);
        LogKt.logd("net", "kt", null);
        // "noisy" is disabled, so this error must show up neither in ui nor in ShadowLog.
        LogKt.loge("noisy", "hidden", null);

        // Each UI entry is level, tag and message; only the two "net" records appear, in call
        // order.
        assertEquals(List.of(L.WARN + " net: retry 3", L.DEBUG + " net: kt"), ui);
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("net");
        assertEquals(2, items.size());
        // L.w maps to Android's WARN level, and the message arrives already formatted.
        assertEquals(Log.WARN, items.get(0).type);
        assertEquals("retry 3", items.get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("noisy").isEmpty());
    }

    @Test
    public void fileLogWritesOnTheFileLoop() throws Exception {
        App.appOnCreate(RuntimeEnvironment.getApplication());
        File file = L.FileLog.processLogFile("test");
        // The logger writes to the file created by processLogFile("test"); 4096 is passed as its
        // first argument.
        L.setupLogger(new L.FileLog(4096, file));
        L.i("disk", "first line");

        CountDownLatch written = new CountDownLatch(1);
        // This task is posted to the file loop after L.i; when its latch opens, the write queued
        // before it has run.
        App.getFileLoop().postTask(new Task() {
            @Override
            public void run() {
                written.countDown();
            }
        });
        assertTrue(written.await(5, TimeUnit.SECONDS));
        // ISO_8859_1 maps every byte to a character, so any file content can be read without a
        // decoding error.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // The text is the assertion message, so a failure shows the file; the line must carry " I
        // " for info and be followed by "End of log".
        assertTrue(text, text.contains(" I ") && text.contains("disk: first line\nEnd of log"));
    }
}
