package app.hierarchy

import ge.devtool.app.a11y.scan.AccessibilityScanner
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.util.AdbCommandRunner
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Shared logic for capturing screenshots and dumping UI hierarchies
 * from iOS simulators and Android devices.
 */
object HierarchyDumper {

    private val toolBinary = AppPaths.dataDir.resolve("ios_hierarchy_dump")
    private val toolSource = AppPaths.dataDir.resolve("ios_hierarchy_dump.swift")

    /** Capture a PNG screenshot from an iOS simulator via xcrun simctl. */
    fun captureSimulatorScreenshot(serial: String): ScreenshotResult {
        return try {
            val pb = ProcessBuilder("xcrun", "simctl", "io", serial, "screenshot", "--type", "png", "-")
            // Keeps stderr text out of the PNG bytes.
            pb.redirectErrorStream(false)
            val process = pb.start()
            // All of stdout is read to EOF before waiting, so a large PNG cannot fill the pipe and
            // stall the process. The 10-second limit applies only after the stream closes, and its
            // result is ignored.
            val bytes = process.inputStream.readBytes()
            process.waitFor(10, TimeUnit.SECONDS)

            // iOS failures report a fixed non-zero size, while Android failures below report 0x0.
            if (bytes.isEmpty()) return ScreenshotResult(null, null, 1170, 2532)
            val img = ImageIO.read(ByteArrayInputStream(bytes))
                ?: return ScreenshotResult(null, null, 1170, 2532)

            ScreenshotResult(Base64.getEncoder().encodeToString(bytes), bytes, img.width, img.height)
        } catch (_: Exception) {
            ScreenshotResult(null, null, 1170, 2532)
        }
    }

    /** Capture a PNG screenshot from an Android device/emulator via ADB. */
    suspend fun captureAndroidScreenshot(serial: String): ScreenshotResult {
        return try {
            val bytes = AdbCommandRunner.run(serial, arrayOf("screencap", "-p")).getOrThrow()
            if (bytes.isEmpty()) return ScreenshotResult(null, null, 0, 0)
            val img = ImageIO.read(ByteArrayInputStream(bytes))
                ?: return ScreenshotResult(null, null, 0, 0)
            ScreenshotResult(Base64.getEncoder().encodeToString(bytes), bytes, img.width, img.height)
        } catch (_: Exception) {
            ScreenshotResult(null, null, 0, 0)
        }
    }

    /** Dump Android UI hierarchy XML via uiautomator. Retries with --compressed on failure. */
    suspend fun dumpAndroidHierarchy(serial: String, onProgress: (String) -> Unit): String {
        val dumpPath = "/sdcard/window_dump.xml"

        // First attempt: normal dump
        val xml = runUiautomatorDump(serial, dumpPath, compressed = false)
        // A blank result triggers the compressed retry. The retry's result is returned even if it
        // is also blank.
        if (xml.isNotBlank()) return xml

        // Retry with --compressed
        onProgress("   Retrying with --compressed flag...")
        return runUiautomatorDump(serial, dumpPath, compressed = true)
    }

    private suspend fun runUiautomatorDump(serial: String, dumpPath: String, compressed: Boolean): String {
        val flags = buildList {
            add("uiautomator dump")
            if (compressed) add("--compressed")
            add(dumpPath)
        }
        val dumpCmd = flags.joinToString(" ")
        val dumpOutput = AdbCommandRunner.shell(serial, dumpCmd, 15.seconds).getOrNull().orEmpty()

        // Unless uiautomator confirms the dump, the file is not read, so a stale dump from an
        // earlier run is never returned.
        if (!dumpOutput.contains("dumped", ignoreCase = true)) return ""

        val catOutput = AdbCommandRunner.run(serial, arrayOf("cat", dumpPath)).getOrNull()
        return catOutput?.decodeToString().orEmpty()
    }

    /** Run the iOS hierarchy dump tool, returning raw JSON. */
    fun dumpIosHierarchy(serial: String): String {
        // When the device name is unknown, the tool runs with no argument.
        val deviceName = resolveDeviceName(serial)
        val args = mutableListOf(toolBinary.absolutePath)
        if (deviceName != null) args.add(deviceName)

        val pb = ProcessBuilder(args)
        pb.redirectErrorStream(false)
        val process = pb.start()
        // Reading to EOF comes first, so the 15-second timeout only bounds the wait after stdout
        // closes.
        val output = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(15, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return ""
        }
        return output
    }

    /** Ensure the Swift CLI tool is compiled. Returns true if available. */
    fun ensureToolCompiled(onProgress: (String) -> Unit): Boolean {
        // An existing executable binary is reused as is and never rebuilt from the bundled source.
        if (toolBinary.exists() && toolBinary.canExecute()) return true

        return try {
            AppPaths.dataDir.mkdirs()

            val resource = AccessibilityScanner::class.java.getResourceAsStream("/ios_hierarchy_dump.swift")
                ?: return false
            val source = resource.bufferedReader().readText()
            resource.close()
            toolSource.writeText(source)

            onProgress("   Compiling iOS hierarchy dump tool...")

            val compile = ProcessBuilder(
                "swiftc", "-O", toolSource.absolutePath, "-o", toolBinary.absolutePath
            ).redirectErrorStream(true).start()

            // Drains the merged compiler output so swiftc cannot block on a full pipe.
            compile.inputStream.readBytes()
            // If waitFor returns false, exitValue is skipped, because it throws while the process
            // is still running.
            val compiled = compile.waitFor(60, TimeUnit.SECONDS) && compile.exitValue() == 0

            if (compiled) toolBinary.setExecutable(true)
            compiled
        } catch (_: Exception) { false }
    }

    /** Look up the device name for the given UDID via simctl JSON. */
    private fun resolveDeviceName(serial: String): String? {
        return try {
            val list = ProcessBuilder("xcrun", "simctl", "list", "devices", "--json")
            list.redirectErrorStream(true)
            val process = list.start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor(5, TimeUnit.SECONDS)
            parseDeviceName(output, serial)
        } catch (_: Exception) { null }
    }

    /** Parse the simctl JSON list and return the name of the device matching [udid]. */
    fun parseDeviceName(json: String, udid: String): String? {
        // Malformed JSON throws here, and only resolveDeviceName catches it.
        val rootObj = Json.parseToJsonElement(json).jsonObject
        val devicesObj = rootObj["devices"]?.jsonObject ?: return null

        // Devices are grouped by key, each holding an array. Flattening searches every group, and
        // the first matching entry wins.
        val entries = devicesObj.values.flatMap { it.jsonArray }
        for (entry in entries) {
            val obj = entry.jsonObject
            if (obj["udid"]?.jsonPrimitive?.content == udid) {
                return obj["name"]?.jsonPrimitive?.content
            }
        }
        return null
    }
}
