package app.hierarchy

/** A captured PNG, or nulls when no image came back. */
data class ScreenshotResult(
    val base64: String?,
    val bytes: ByteArray?,
    val width: Int,
    val height: Int
)
