/*
 * Turns an integer bit mask into logging decisions for calls to and from the host side. The three
 * single-bit flags combine with OR, each log* predicate tests one bit, and flagToString renders a
 * mask as readable text.
 */
package ashy.earl.magicshell;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
public class Debug {

    /**
     * 禁用调试
     */
    public static final int FLAG_DISABLE = 0;

    /**
     * 输出调用对方时请求的信息
     */
    public static final int FLAG_LOG_HOST_REQUEST = 1;

    /**
     * 输出对方调用回来时收到的信息
     */
    public static final int FLAG_LOG_HOST_RESPONSE = 1 << 1;

    /**
     * 输出对方回调的信息
     */
    public static final int FLAG_LOG_CALLBACK = 1 << 2;

    /**
     * 输出全部信息
     */
    public static final int FLAG_ALL = FLAG_LOG_HOST_REQUEST | FLAG_LOG_HOST_RESPONSE | FLAG_LOG_CALLBACK;

    @Keep
    public static boolean logHostCallback(int logFlag) {
        return (logFlag & FLAG_LOG_CALLBACK) != 0;
    }

    @Keep
    public static boolean logHostRequest(int logFlag) {
        return (logFlag & FLAG_LOG_HOST_REQUEST) != 0;
    }

    @Keep
    public static boolean logHostResponse(int logFlag) {
        return (logFlag & FLAG_LOG_HOST_RESPONSE) != 0;
    }

    /**
     * True only when all three bits are set, so 7 (FLAG_ALL) gives true but 5 gives false.
     */
    @Keep
    public static boolean logHostAll(int logFlag) {
        return logHostCallback(logFlag) && logHostRequest(logFlag) && logHostResponse(logFlag);
    }


    @Keep
    public static String flagToString(@LogFlag int flag) {
        // Zero and any negative mask print as "disabled". A positive mask with none of the three
        // bits, such as 8, appends nothing and returns an empty string.
        if (flag == FLAG_DISABLE || flag < 0) {
            return "disabled";
        }
        final StringBuilder sb = new StringBuilder();

        if ((flag & FLAG_LOG_HOST_REQUEST) != 0) {
            sb.append("host-request, ");
        }
        if ((flag & FLAG_LOG_HOST_RESPONSE) != 0) {
            sb.append("host-response, ");
        }
        if ((flag & FLAG_LOG_CALLBACK) != 0) {
            sb.append("callback, ");
        }
        // 去掉结尾的 ", "
        if (sb.length() > 0) {
            // For mask 5 the builder holds "host-request, callback, " and trimming two characters
            // leaves "host-request, callback". The length check keeps the delete from using a
            // negative start when nothing was appended.
            sb.delete(sb.length() - 2, sb.length());
        }
        return sb.toString();
    }

    @SuppressWarnings("WeakerAccess")
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true,
            value = {
                    FLAG_DISABLE,
                    FLAG_LOG_HOST_REQUEST,
                    FLAG_LOG_HOST_RESPONSE,
                    FLAG_LOG_CALLBACK,
                    FLAG_ALL
            }
    )
    public @interface LogFlag {
    }
}
