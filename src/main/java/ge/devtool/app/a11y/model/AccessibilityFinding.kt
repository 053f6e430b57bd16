/*
 * One accessibility problem found on a screen: its kind, its severity, text for the user, the WCAG
 * criterion it maps to and, optionally, the element it concerns.
 */
package ge.devtool.app.a11y.model

import ge.devtool.app.a11y.scan.UiBounds

data class AccessibilityFinding(
    val type: Type,
    val severity: Severity,
    val title: String,
    val description: String,
    val recommendation: String,
    val wcagCriteria: String,
    val elementInfo: ElementInfo? = null
) {
    enum class Type { MISSING_LABEL, SMALL_TOUCH_TARGET, LOW_CONTRAST }

    /**
     * Declared from most to least severe. displayName is for display; code is the lower-case key,
     * which the report store writes as severityCode, for example "critical".
     */
    enum class Severity(val displayName: String, val code: String) {
        CRITICAL("Critical", "critical"),
        HIGH("High", "high"),
        MEDIUM("Medium", "medium"),
        LOW("Low", "low"),
        INFO("Info", "info")
    }

    /** The element a finding points at. */
    data class ElementInfo(
        val displayLabel: String,
        val className: String,
        val resourceId: String,
        val testTag: String,
        val contentDescription: String,
        val text: String,
        val bounds: UiBounds,
        val isClickable: Boolean,
        val isComposeNode: Boolean,
        val isNaf: Boolean
    )
}
