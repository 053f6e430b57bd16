/*
 * Holds one screen's scan in memory, with enums for platform and level; PersistedScanResult stores
 * the same figures as plain strings and numbers.
 */
package ge.devtool.app.a11y.model

/** One screen's scan: its score, counts per severity and findings. */
data class AccessibilityScanResult(
    val platform: Platform,
    val complianceScore: Int,
    val wcagLevel: WcagLevel,
    val totalElements: Int,
    val criticalCount: Int,
    val highCount: Int,
    val mediumCount: Int,
    val lowCount: Int,
    val infoCount: Int,
    val passedCount: Int,
    val findings: List<AccessibilityFinding>,
    val screenshotBase64: String?,
    val deviceWidth: Int,
    val deviceHeight: Int
) {
    enum class Platform(val label: String) { ANDROID("Android"), IOS("iOS") }

    /**
     * code is the short form, for example "AA", and label the display form, "Level AA".
     */
    enum class WcagLevel(val code: String, val label: String) {
        A("A", "Level A"), AA("AA", "Level AA"), AAA("AAA", "Level AAA")
    }
}
