/*
 * Writes error logs to standard error, with the stack trace when one is given.
 */
package ge.devtool.app.storage

object AppLogger {
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        System.err.println("E/$tag: $message")
        throwable?.printStackTrace()
    }
}
