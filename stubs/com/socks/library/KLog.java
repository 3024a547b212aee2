// Stand-in for the KLog logging library (com.socks.library), which no registry serves.
// It holds only the overloads the app calls and writes each call's arguments to android.util.Log.
package com.socks.library;

import android.util.Log;

public final class KLog {
    private static final String DEFAULT_TAG = "KLog";

    private KLog() {
    }

    public static void d(Object msg) {
        print(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void d(String tag, Object... objects) {
        print(Log.DEBUG, tag, objects);
    }

    public static void i(String tag, Object... objects) {
        print(Log.INFO, tag, objects);
    }

    public static void e(Object msg) {
        print(Log.ERROR, DEFAULT_TAG, msg);
    }

    public static void e(String tag, Object... objects) {
        print(Log.ERROR, tag, objects);
    }

    public static void a(String tag, Object... objects) {
        print(Log.ASSERT, tag, objects);
    }

    /**
     * This joins the arguments with spaces and logs them, without KLog's call-site header or box
     * borders.
     */
    private static void print(int priority, String tag, Object... objects) {
        StringBuilder sb = new StringBuilder();
        if (objects == null) {
            sb.append("null");
        } else {
            for (Object o : objects) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(o instanceof Throwable ? Log.getStackTraceString((Throwable) o) : String.valueOf(o));
            }
        }
        Log.println(priority, tag, sb.toString());
    }
}
