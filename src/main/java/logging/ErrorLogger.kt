/*
 * Writes an error to Logcat as method and detail, together with its stack trace.
 */
package logging

import android.util.Log

object ErrorLogger {
    fun log(tag: String, method: String, throwable: Throwable, detail: String) {
        Log.e(tag, "$method: $detail", throwable)
    }
}
