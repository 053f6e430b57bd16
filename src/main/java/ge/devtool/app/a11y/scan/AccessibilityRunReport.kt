/*
 * Serializable record grouping one run's persisted scan results by step name, with a creation
 * timestamp.
 */
package ge.devtool.app.a11y.scan

import kotlinx.serialization.Serializable

/**
 * If encoded input omits createdAt, decoding fills in the current epoch milliseconds.
 */
@Serializable
data class AccessibilityRunReport(
    val reportId: String,
    val createdAt: Long = System.currentTimeMillis(),
    val reportsByStep: Map<String, PersistedScanResult>
)
