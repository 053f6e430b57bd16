package ge.devtool.app.a11y.scan

import fileio.TextFileWriter
import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.io.FileFilter
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * JSON file per reportId under [AppPaths.reportsDir].
 */
object AccessibilityReportStore {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    /**
     * One lock covers every report file, and only within this process.
     */
    private val lock = Any()

    private val reportsDirectory: File
        get() = AppPaths.reportsDir()

    fun saveScan(
        reportId: String,
        stepKey: String,
        stepTitle: String,
        scanResult: AccessibilityScanResult
    ) {
        // Every character outside letters, digits, '_' and '-' becomes '_', so "run/1.2" is stored
        // as "run_1_2.json" and distinct ids can share one file.
        val file = reportsDirectory.resolve("${reportId.replace(Regex("[^a-zA-Z0-9_-]"), "_")}.json")
        val saved = saveStep(
            file = file,
            reportId = reportId,
            stepKey = stepKey,
            result = scanResult.toPersistedResult(stepTitle)
        )
        // Trimming runs only after a successful write, so a skipped save never deletes older
        // reports.
        if (saved) trimReports()
    }

    /**
     * Merges one step's result into [file], serialised across
     * threads by [lock].
     *
     * If [file] already exists but can't be read or parsed (corrupt
     * content, unreadable), this method logs the failure and returns
     * `false` without overwriting it. Only a missing [file] is started
     * fresh.
     *
     * Returns `true` if the merged report was written, `false` if an
     * existing [file] was unreadable and left untouched. An I/O failure
     * during the write itself is propagated to the caller.
     */
    fun saveStep(
        file: File,
        reportId: String,
        stepKey: String,
        result: PersistedScanResult
    ): Boolean = synchronized(lock) {
        // A file that exists but fails to read or parse is left as it is rather than overwritten
        // with only this step.
        val existing = if (file.exists()) {
            try {
                json.decodeFromString<AccessibilityRunReport>(file.readText())
            } catch (e: IOException) {
                return logReadFailure(file, e)
            } catch (e: SerializationException) {
                return logReadFailure(file, e)
            } catch (e: IllegalArgumentException) {
                return logReadFailure(file, e)
            }
        } else {
            null
        }
        // Map plus replaces any earlier result stored under the same stepKey.
        val merged = (existing?.reportsByStep ?: emptyMap()) + (stepKey to result)
        // An existing report keeps its own reportId and other fields; only the step map is
        // replaced.
        val report = existing?.copy(reportsByStep = merged) ?: AccessibilityRunReport(
            reportId = reportId,
            reportsByStep = merged
        )
        TextFileWriter.write(file, json.encodeToString(report))
        true
    }

    /** Logs a caught read/parse exception for [file] and reports the save was skipped. */
    private fun logReadFailure(file: File, e: Exception): Boolean {
        AppLogger.e(
            "AccessibilityReportStore",
            "Couldn't read ${file.name}; kept it and didn't save the step",
            e
        )
        return false
    }

    fun listReports(): List<File> {
        val dir = reportsDirectory
        if (!dir.exists()) return emptyList()
        // listFiles returns null when the directory can't be listed.
        return dir.listFiles(FileFilter(::isJsonFile))
            ?.sortedWith(ModifiedTimeComparator())
            ?: emptyList()
    }

    fun load(file: File): AccessibilityRunReport? = try {
        json.decodeFromString<AccessibilityRunReport>(file.readText())
    } catch (e: Exception) {
        null
    }

    /**
     * Removes [stepKey] from the report at [file]. If that leaves the
     * report's steps empty, the whole file is deleted and this returns
     * whether the deletion succeeded. Otherwise the file is rewritten with
     * the step removed and this returns whether the write succeeded.
     * Returns false if the file is missing/unreadable.
     */
    fun removeStep(file: File, stepKey: String): Boolean = synchronized(lock) {
        // A missing file and an unparseable file both return false here.
        val report = load(file) ?: return false
        val remaining = report.reportsByStep - stepKey
        if (remaining.isEmpty()) return file.delete()
        runCatching {
            val updated = report.copy(reportsByStep = remaining)
            TextFileWriter.write(file, json.encodeToString(updated))
        }.isSuccess
    }

    /**
     * Deletes every saved report JSON file.
     */
    fun deleteAll(): Int {
        // Counts only files that were actually deleted; this does not take lock.
        return listReports().count { it.delete() }
    }

    private fun trimReports(keep: Int = 100) {
        // listReports is newest first, so this keeps the 100 most recently modified files and
        // deletes the older ones.
        listReports().drop(keep).forEach { it.delete() }
    }

    /** INFO findings are not persisted. */
    private fun AccessibilityScanResult.toPersistedResult(stepTitle: String): PersistedScanResult =
        PersistedScanResult(
            stepTitle,
            platform.label,
            complianceScore,
            wcagLevel.code,
            wcagLevel.label,
            totalElements,
            criticalCount,
            highCount,
            mediumCount,
            lowCount,
            infoCount,
            passedCount,
            findings
                .filter { it.severity != AccessibilityFinding.Severity.INFO }
                .map { it.toPersistedFinding() },
            screenshotBase64,
            deviceWidth,
            deviceHeight,
            System.currentTimeMillis()
        )

    private fun AccessibilityFinding.toPersistedFinding(): PersistedFinding =
        PersistedFinding(
            type.name,
            severity.displayName,
            severity.code,
            title,
            description,
            recommendation,
            wcagCriteria,
            elementInfo?.displayLabel,
            elementInfo?.className ?: "",
            elementInfo?.resourceId ?: "",
            elementInfo?.testTag ?: "",
            elementInfo?.contentDescription ?: "",
            elementInfo?.text ?: "",
            elementInfo?.bounds?.left,
            elementInfo?.bounds?.top,
            elementInfo?.bounds?.right,
            elementInfo?.bounds?.bottom,
            elementInfo?.isClickable ?: false,
            elementInfo?.isComposeNode ?: false,
            elementInfo?.isNaf ?: false
        )

    private class ModifiedTimeComparator : Comparator<File> {
        // Arguments are swapped so larger lastModified values sort first.
        override fun compare(a: File, b: File): Int =
            compareValues(b.lastModified(), a.lastModified())
    }
}

private fun isJsonFile(file: File): Boolean = file.extension == "json"
