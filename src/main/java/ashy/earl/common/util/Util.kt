/*
 * Static helpers for Android code: reading the process name from /proc with caching, main-thread
 * assertions, debuggable-flag and free-space queries, whole-file reads, null-tolerant equality,
 * size formatting, hashing to lowercase hex, and MAC lookup by interface name. The only shared
 * state is the cached process name and the main thread captured when the object initializes.
 * Caught lookup and I/O failures come back as null, false, -1 or a fallback string. hashString
 * instead wraps its checked exceptions in RuntimeException.
 */
package ashy.earl.common.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.os.StatFs
import android.text.TextUtils
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.NetworkInterface
import java.net.SocketException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 * brief: 工具集合
 */
@Suppress("unused")
object Util {

    /**
     * Set only after a successful read, so a failed read is tried again on the next call.
     */
    private var sProcessName: String? = null
    /**
     * Looper.getMainLooper().thread is the main thread no matter which thread first touches this
     * object.
     */
    private val sMainThread: Thread = Looper.getMainLooper().thread

    @JvmStatic
    fun currentProcessName(): String {
        // Fast path without locking. The check is repeated under the lock, so racing first callers
        // read the file once.
        sProcessName?.let { return it }

        return synchronized(Util::class) {
            sProcessName?.let { return it }

            val pid = android.os.Process.myPid()
            // cmdline starts with the process name ended by a NUL byte. Only the first 200 bytes
            // are read, so longer names are cut.
            val buffer = ByteArray(200)
            var inputStream: InputStream? = null
            try {
                inputStream = FileInputStream("/proc/$pid/cmdline")
                // read returns -1 on an empty file, so the loop below does not run and an empty
                // name is cached.
                val len = inputStream.read(buffer)
                var cmdEnd = 0
                // Stops at the first NUL; for example, bytes 'a','p','p',0 give cmdEnd = 3 and the
                // name "app", decoded as UTF-8.
                while (cmdEnd < len && buffer[cmdEnd] != 0.toByte()) {
                    cmdEnd++
                }
                return String(buffer, 0, cmdEnd).also { sProcessName = it }
            } catch (ignored: IOException) {
            } finally {
                IoUtil.closeQuitly(inputStream)
            }

            // 当错误时，返回一个区别于系统进程名的字符串
            return "unknow-$pid"
        }
    }

    @JvmStatic
    fun throwIfNotMainThread() {
        if (sMainThread !== Thread.currentThread()) {
            throw IllegalAccessError("This method must be access in Main thread, current is :${Thread.currentThread()}")
        }
    }

    /**
     * Opposite of throwIfNotMainThread, for code that has to run off the main thread.
     */
    @JvmStatic
    fun throwIfMainThread() {
        if (Thread.currentThread() === sMainThread) {
            throw IllegalAccessError("This method must be invoked not in main thread!")
        }
    }

    /**
     * 运行中的应用是否是debug应用
     *
     * @param context [Context]
     * @param pkg     应用的包名
     * @return true 是否是debug app
     */
    @JvmStatic
    fun isDebuggable(context: Context, pkg: String): Boolean {
        try {
            val info = context.packageManager.getApplicationInfo(pkg, 0)
            // Infix and binds tighter than !=, so this tests the FLAG_DEBUGGABLE bit. An unknown
            // package falls through to false.
            return info.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return false
    }

    @JvmStatic
    fun getAbailableSize(path: String): Long {
        try {
            val statFs = StatFs(path)
            // Free blocks times block size; for example, 1000 blocks of 4096 bytes give 4096000.
            // Any Throwable, such as from a bad path, yields -1.
            return statFs.availableBlocks.toLong() * statFs.blockSize
        } catch (t: Throwable) {

        }
        return -1
    }

    @JvmStatic
    fun readAsString(path: String): String? {
        val data = ByteArrayOutputStream()
        val buffer = ByteArray(8096)
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(path)

            // Reads in 8096-byte chunks until read returns -1, then decodes the whole content as
            // UTF-8.
            var count = inputStream.read(buffer)
            while (count > 0) {
                data.write(buffer, 0, count)
                count = inputStream.read(buffer)
            }

            return String(data.toByteArray())
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            IoUtil.closeQuitly(inputStream)
        }
        return null
    }

    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean {
        // Identity first, so two nulls are equal. Otherwise a null on either side is unequal, and
        // a non-null a uses equals.
        return if (a === b) {
            true
        } else a != null && a == b
    }

    fun isEmpty(str: String?): Boolean {
        return str == null || str.isEmpty()
    }

    /**
     * 转化成让人看得懂的size大小
     *
     * <br></br><br></br>
     * 当 size = 512 时，返回512 bytes
     *
     * <br></br>
     * 当 size = 1024 * 10 时，返回10.00 kb
     *
     * <br></br>
     * 当 size = 10 * 1024 * 1024 时，返回10.00 mb
     *
     * <br></br>
     * 当 size = 1024 * 10 * 1024 * 1024 时，返回10.00 gb
     *
     * <br></br>
     * 当 size = 1024 * 1024 * 1024 * 1024 时，返回1099511627776 bytes
     *
     * @param size 源数据大小
     * @return 可读的数据大小
     */
    @JvmStatic
    fun getHumanSize(size: Long): String {
        // Thresholds are checked smallest first; for example, 1536 is at least 1024 and below
        // 1024², giving 1.50 kb. Locale.CHINA fixes '.' as the decimal point.
        if (size < 1024) {
            return "$size bytes"
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.CHINA, "%.2f kb", size / 1024f)
        }
        if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.CHINA, "%.2f mb", size / 1024f / 1024f)
        }
        // 1024L keeps 1024⁴ from overflowing Int. From that size up, the raw byte count is
        // returned.
        return if (size < 1024L * 1024 * 1024 * 1024) {
            String.format(
                Locale.CHINA,
                "%.2f gb",
                size / 1024f / 1024f / 1024f
            )
        } else "$size bytes"

    }

    @JvmStatic
    fun md5(message: String): String {
        return hashString(message, "MD5")
    }

    @JvmStatic
    fun hashString(message: String, algorithm: String): String {

        try {
            // The message is encoded as UTF-8 before hashing. An unknown algorithm name throws
            // NoSuchAlgorithmException, rethrown unchecked.
            val hash = MessageDigest.getInstance(algorithm)
                .digest(message.toByteArray(Charset.forName("UTF-8")))
            return bytesToHexString(hash)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            throw RuntimeException(e)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }

    }

    @JvmStatic
    fun bytesToHexString(bytes: ByteArray): String {
        val hexString = StringBuilder()
        for (aByte in bytes) {
            // Masking turns a signed byte such as -1 into 255 ("ff"). Single-digit values get a
            // leading 0, so 10 becomes "0a" and each byte gives two digits.
            val hex = Integer.toHexString(0xFF and aByte.toInt())
            if (hex.length == 1) {
                hexString.append('0')
            }
            hexString.append(hex)
        }
        return hexString.toString()
    }

    @JvmStatic
    val wifiMac: String?
        get() = getMacByName("wlan0")

    @JvmStatic
    fun getMacByName(name: String): String? {
        if (TextUtils.isEmpty(name)) {
            return null
        }
        try {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaces.hasMoreElements()) {
                val networkInterface = networkInterfaces.nextElement()
                // Matches on displayName. The first match wins, and a SocketException from
                // hardwareAddress returns null without trying other interfaces.
                if (name == networkInterface.displayName) {
                    return try {
                        convertMac(networkInterface.hardwareAddress)
                    } catch (e: SocketException) {
                        e.printStackTrace()
                        null
                    }

                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }

        return null
    }

    @JvmStatic
    private fun convertMac(hardwareAddress: ByteArray?): String? {

        if (hardwareAddress == null) {
            return null
        }

        val res = StringBuilder()

        for (b in hardwareAddress) {
            // %X formats a negative byte as unsigned, so -1 gives "FF:" and bytes 0x00, 0x1A build
            // "00:1A:".
            res.append(String.format("%02X:", b))
        }

        // An empty address yields an empty string; otherwise the trailing colon is dropped.
        if (res.isNotEmpty()) {
            res.deleteCharAt(res.length - 1)
        }

        return res.toString()
    }

    /**
     * Returns target as non-null, or throws NullPointerException naming the argument.
     */
    fun <T> throwIfNull(target: T?, name: String): T {
        return target ?: throw NullPointerException("$name should not be null!")
    }
}
