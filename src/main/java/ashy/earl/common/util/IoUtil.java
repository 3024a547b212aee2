/*
 * Static I/O helper; only IOException is swallowed, so a RuntimeException thrown by close still
 * reaches the caller.
 */
package ashy.earl.common.util;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtil {
    private IoUtil() {
    }

    /**
     * Closes c, ignoring null and any IOException.
     */
    public static void closeQuitly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
