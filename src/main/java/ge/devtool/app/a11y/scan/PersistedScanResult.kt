/*
 * Serializable records that kotlinx.serialization writes into a report file. They mirror the
 * in-memory scan with enums flattened to strings and each finding's element fields inlined.
 * stepTitle and savedAt are added to the scan figures.
 */
package ge.devtool.app.a11y.scan

import kotlinx.serialization.Serializable

/** One step's scan as a report file keeps it. */
@Serializable
data class PersistedScanResult(
    val stepTitle: String,
    val platform: String,
    val complianceScore: Int,
    val wcagLevelCode: String,
    val wcagLevelLabel: String,
    val totalElements: Int,
    val criticalCount: Int,
    val highCount: Int,
    val mediumCount: Int,
    val lowCount: Int,
    val infoCount: Int,
    val passedCount: Int,
    val findings: List<PersistedFinding>,
    val screenshotBase64: String?,
    val deviceWidth: Int,
    val deviceHeight: Int,
    val savedAt: Long
)

/**
 * A flattened finding. elementLabel and the four edges are nullable, which leaves room for
 * findings that have no ElementInfo. type and severity hold enum values as text, next to the
 * lower-case severityCode.
 */
@Serializable
data class PersistedFinding(
    val type: String,
    val severity: String,
    val severityCode: String,
    val title: String,
    val description: String,
    val recommendation: String,
    val wcagCriteria: String,
    val elementLabel: String?,
    val className: String,
    val resourceId: String,
    val testTag: String,
    val contentDescription: String,
    val text: String,
    val left: Int?,
    val top: Int?,
    val right: Int?,
    val bottom: Int?,
    val isClickable: Boolean,
    val isComposeNode: Boolean,
    val isNaf: Boolean
)
