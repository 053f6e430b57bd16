/*
 * Runs adb as a child process on the IO dispatcher and wraps the outcome in a Result. A failure to
 * start, a non-zero exit or a timeout becomes a failed Result and is not thrown. run serves binary
 * output through exec-out and discards stderr so it cannot mix into the bytes. shell merges stderr
 * into its text output and enforces a time limit.
 */
package ge.devtool.app.util

import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs adb (taken from PATH) against one device. */
object AdbCommandRunner {

    /** `adb -s <serial> exec-out <args...>`, giving its standard output as bytes. */
    suspend fun run(serial: String, args: Array<String>): Result<ByteArray> = withContext(Dispatchers.IO) {
        runCatching {
            val process = ProcessBuilder("adb", "-s", serial, "exec-out", *args)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // Standard output is read to the end before waiting, so a large output cannot fill the
            // pipe and block the child.
            val bytes = process.inputStream.readBytes()
            val exitCode = process.waitFor()
            check(exitCode == 0) { "adb exec-out ${args.joinToString(" ")} exited with $exitCode" }
            bytes
        }
    }

    /** `adb -s <serial> shell <command>`, giving its output as text; destroyed past [timeout]. */
    suspend fun shell(serial: String, command: String, timeout: Duration): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val process = ProcessBuilder("adb", "-s", serial, "shell", command)
                .redirectErrorStream(true)
                .start()
            // On timeout the process is killed and the Result fails with the command and the limit
            // in its message.
            if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
                error("adb shell $command timed out after $timeout")
            }
            val output = process.inputStream.bufferedReader().readText()
            // A non-zero exit puts the merged output into the failure message.
            check(process.exitValue() == 0) { "adb shell $command exited with ${process.exitValue()}: $output" }
            output
        }
    }
}
