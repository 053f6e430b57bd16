/*
 * Exercises AccessibilityReportStore. Step scans sharing a report id merge into one JSON file
 * under the reports folder, and a repeated step id replaces the earlier entry. INFO findings are
 * not kept, and an unreadable file is left untouched. Removing the last step deletes the file.
 * Listing is newest first and capped at 100 files, and deleteAll reports how many files it
 * removed.
 */
package ge.devtool.app.a11y.scan

import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.a11y.model.AccessibilityFinding.Severity
import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.storage.AppPaths
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class AccessibilityReportStoreTest {
    private val store = AccessibilityReportStore
    private val dir = AppPaths.reportsDir()

    /**
     * A scan scoring 80 at level AA, with 10 elements, zero counts, 8 passed and one MISSING_LABEL
     * finding for each severity given.
     */
    private fun scan(vararg severities: Severity) = AccessibilityScanResult(
        AccessibilityScanResult.Platform.ANDROID, 80, AccessibilityScanResult.WcagLevel.AA,
        10, 0, 0, 0, 0, 0, 8,
        severities.map {
            AccessibilityFinding(AccessibilityFinding.Type.MISSING_LABEL, it, "No label", "", "Add a label", "1.1.1")
        },
        null, 320, 640
    )

    @BeforeEach
    fun clean() {
        // Removes the whole reports folder under the user's data folder, so each test lists only
        // the files it made.
        dir.deleteRecursively()
    }

    @Test
    fun `steps are merged into one report, without INFO findings`() {
        store.saveScan("run 1", "login", "Login", scan(Severity.HIGH))
        store.saveScan("run 1", "cart", "Cart", scan())
        // The same step id "login" replaces the first Login entry, and only the CRITICAL finding
        // of the two survives.
        store.saveScan("run 1", "login", "Login again", scan(Severity.CRITICAL, Severity.INFO))

        val report = store.load(store.listReports().single())!!
        assertEquals("run 1", report.reportId)
        assertEquals(setOf("login", "cart"), report.reportsByStep.keys)
        val login = report.reportsByStep.getValue("login")
        assertEquals("Login again", login.stepTitle)
        assertEquals(listOf("critical"), login.findings.map { it.severityCode })
    }

    @Test
    fun `an unreadable report is kept as it was`() {
        // A file whose content is not valid JSON.
        val file = dir.resolve("broken.json").apply { parentFile.mkdirs(); writeText("{not json") }
        // saveStep returns false and does not overwrite the file.
        assertFalse(store.saveStep(file, "broken", "login", PersistedScanResult(
            "Login", "Android", 80, "AA", "Level AA", 0, 0, 0, 0, 0, 0, 0, emptyList(), null, 0, 0, 0
        )))
        assertEquals("{not json", file.readText())
    }

    @Test
    fun `removing steps rewrites the report, then deletes it`() {
        store.saveScan("run", "login", "Login", scan())
        store.saveScan("run", "cart", "Cart", scan())
        val file = store.listReports().single()

        // Removing a step returns true. Removing the last step deletes the file, and removing from
        // a missing file returns false.
        assertTrue(store.removeStep(file, "login"))
        assertEquals(setOf("cart"), store.load(file)!!.reportsByStep.keys)
        assertTrue(store.removeStep(file, "cart"))
        assertFalse(file.exists())
        assertFalse(store.removeStep(file, "cart"))
    }

    @Test
    fun `reports are listed newest first, trimmed to 100 and deleted`() {
        dir.mkdirs()
        // Each old file gets a modification time of 1,000,000 ms times (i + 1), so old99 is the
        // newest and old0 the oldest. Saving one more report makes 101 files, so the oldest is
        // trimmed.
        repeat(100) { i -> dir.resolve("old$i.json").apply { writeText("{}"); setLastModified(1_000_000L * (i + 1)) } }
        store.saveScan("new", "login", "Login", scan())

        val reports = store.listReports()
        assertEquals(100, reports.size)
        // The new report's file is named after its report id.
        assertEquals(listOf("new.json", "old99.json"), reports.take(2).map { it.name })
        assertFalse(dir.resolve("old0.json").exists())
        // deleteAll returns the number of files it removed.
        assertEquals(100, store.deleteAll())
        assertEquals(emptyList<Any>(), store.listReports())
    }
}
