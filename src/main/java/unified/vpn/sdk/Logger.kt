/*
 * Writes to android.util.Log under a fixed tag, formatting info messages with String.format and
 * logging errors with their stack trace.
 */
package unified.vpn.sdk

import android.util.Log

class Logger private constructor(private val tag: String) {

    companion object {
        fun create(tag: String) = Logger(tag)
    }

    fun info(format: String, vararg args: Any?) {
        Log.i(tag, String.format(format, *args))
    }

    fun error(e: Throwable) {
        Log.e(tag, e.toString(), e)
    }
}
