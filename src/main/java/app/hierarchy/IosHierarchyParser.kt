/*
 * Turns a JSON accessibility dump of one window into a flat list of UiNode whose bounds are in
 * screenshot pixels. parseNodes decodes the dump into DumpResult and NodeData, picks a content
 * rectangle, derives per-axis scale factors, then drops, clips and maps each node, setting flags
 * from the role sets at the bottom. Every failure path returns an empty list rather than throwing.
 * isAccessibilityDenied is separate and only inspects an error string the caller passes in.
 */
package app.hierarchy

import ge.devtool.app.a11y.scan.UiBounds
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object IosHierarchyParser {

    /**
     * Unknown keys are ignored and loose JSON is accepted, and fields missing from the dump take
     * the model defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Parses a JSON accessibility hierarchy dump.
     * Returns a flat list of UiNode whose bounds are scaled to screenshot pixels
     * relative to the window content area.
     */
    fun parseNodes(dump: String, screenWidth: Int, screenHeight: Int): List<UiNode> {
        if (dump.isBlank() || dump == "{}") return emptyList()
        val result = try {
            json.decodeFromString<DumpResult>(dump)
        } catch (_: Exception) {
            // A decode failure gives the same empty result as an empty dump, so callers cannot
            // tell the two apart.
            return emptyList()
        }
        // A non-positive window size also stops the later title-bar fallback from producing a zero
        // or negative divisor.
        if (result.error != null || result.ww <= 0 || result.wh <= 0) return emptyList()

        // Use the window content area rather than the whole window.
        // Find the largest AXGroup covering more than half the window in both dimensions.
        val contentGroup = result.nodes
            .filter { it.role == "AXGroup" && it.w > result.ww * 0.5 && it.h > result.wh * 0.5 }
            .maxByOrNull { it.w * it.h }

        // If we found a content group use it; otherwise assume a 28 px title bar.
        val titleBarHeight = 28.0
        // Each of these is assigned exactly once, in one branch of the if below.
        val contentOriginX: Double
        val contentOriginY: Double
        val contentWidth: Double
        val contentHeight: Double

        // Example: for an 800x600 window, an AXGroup of 780x540 qualifies because 780 > 400 and
        // 540 > 300.
        if (contentGroup != null) {
            contentOriginX = contentGroup.x
            contentOriginY = contentGroup.y
            contentWidth   = contentGroup.w
            contentHeight  = contentGroup.h
        } else {
            // Example: with wy = 100 and wh = 600, the origin y becomes 128 and the height becomes
            // 572.
            contentOriginX = result.wx
            contentOriginY = result.wy + titleBarHeight
            contentWidth   = result.ww
            contentHeight  = result.wh - titleBarHeight
        }

        // If wh is 28 or less, the fallback height is zero or negative, so this check guards the
        // divisions below.
        if (contentWidth <= 0 || contentHeight <= 0) return emptyList()

        // Scale from content-area coords → actual screenshot pixels.
        val scaleX = screenWidth.toDouble() / contentWidth
        // X and Y are scaled independently. Example: a 1560 px screenshot over a 780-wide content
        // area gives scaleX = 2.0.
        val scaleY = screenHeight.toDouble() / contentHeight

        return result.nodes.mapNotNull { node ->
            // Skip the window root itself and window chrome roles.
            if (node.role == "AXWindow") return@mapNotNull null
            // AXMenuBarItem is also in INTERACTIVE_ROLES, but it is dropped here before any
            // classification happens.
            if (node.role in CHROME_ROLES) return@mapNotNull null

            // Skip nodes fully outside the content area.
            val nodeRight  = node.x + node.w
            val nodeBottom = node.y + node.h
            // The comparisons are strict, so nodes that only touch an edge are kept, and partially
            // overlapping nodes are clipped below.
            if (nodeRight  < contentOriginX)  return@mapNotNull null
            if (node.x > contentOriginX + contentWidth)  return@mapNotNull null
            if (nodeBottom < contentOriginY)  return@mapNotNull null
            if (node.y > contentOriginY + contentHeight) return@mapNotNull null

            // Example: with origin x 10, node x 5, width 50 and scaleX 2, left is -10, clamped to
            // 0, and right is (−5+50)*2 = 90. toInt truncates toward zero.
            val itemLeft   = ((node.x - contentOriginX) * scaleX).toInt().coerceAtLeast(0)
            val itemTop    = ((node.y - contentOriginY) * scaleY).toInt().coerceAtLeast(0)
            val itemRight  = ((node.x - contentOriginX + node.w)  * scaleX).toInt().coerceAtMost(screenWidth)
            val itemBottom = ((node.y - contentOriginY + node.h) * scaleY).toInt().coerceAtMost(screenHeight)

            // Clipping or truncation can collapse a box to zero width or height, and such nodes
            // are dropped.
            if (itemRight <= itemLeft || itemBottom <= itemTop) return@mapNotNull null

            // The text falls back from label to title to value, taking the first one that is not
            // blank.
            val text = node.label.ifBlank { node.title.ifBlank { node.value } }
            val isTextInput = node.role in TEXT_INPUT_ROLES
            val isClickable = node.role in INTERACTIVE_ROLES
            val isContainer = node.role in CONTAINER_ROLES

            // Fields the dump does not carry are fixed as constants, and hint repeats the label.
            UiNode(
                text = text,
                resourceId = node.id,
                className = node.role,
                contentDesc = "",
                hint = node.label,
                clickable = isClickable,
                longClickable = false,
                enabled = node.enabled,
                focused = node.focused,
                scrollable = false,
                container = isContainer,
                password = node.role == "AXSecureTextField",
                bounds = UiBounds(itemLeft, itemTop, itemRight, itemBottom),
                resolvedId = node.id,
                hintMasked = false,
                textInput = isTextInput,
                checked = false
            )
        }
    }

    /**
     * This is a plain substring match on the error text.
     */
    fun isAccessibilityDenied(dumpError: String): Boolean =
        dumpError.contains("accessibility_denied")

    // ── JSON model ──────────────────────────────────────────────────────────

    @Serializable
    private data class DumpResult(
        val wx: Double = 0.0,
        val wy: Double = 0.0,
        val ww: Double = 0.0,
        val wh: Double = 0.0,
        val nodes: List<NodeData> = emptyList(),
        val error: String? = null
    )

    /**
     * The defaults let partial node entries decode, and a node with no enabled field counts as
     * enabled.
     */
    @Serializable
    private data class NodeData(
        val x: Double = 0.0,
        val y: Double = 0.0,
        val w: Double = 0.0,
        val h: Double = 0.0,
        val role: String = "",
        val title: String = "",
        val value: String = "",
        val label: String = "",
        val id: String = "",
        val enabled: Boolean = true,
        val focused: Boolean = false
    )

    // ── AX role sets ─────────────────────────────────────────────────────────

    private val INTERACTIVE_ROLES = setOf(
        "AXButton", "AXLink", "AXMenuItem", "AXMenuBarItem",
        "AXCheckBox", "AXRadioButton", "AXSwitch",
        "AXCell", "AXTab", "AXPopUpButton", "AXToggle",
        "AXIncrementor", "AXDisclosureTriangle"
    )

    /**
     * Membership in this set sets UiNode.container.
     */
    private val CONTAINER_ROLES = setOf(
        "AXScrollArea", "AXTable", "AXOutline", "AXList"
    )

    /**
     * Membership in this set sets textInput. Only AXSecureTextField also sets password.
     */
    private val TEXT_INPUT_ROLES = setOf(
        "AXTextField", "AXTextArea", "AXSearchField",
        "AXSecureTextField", "AXComboBox"
    )

    // Window chrome roles whose nodes are skipped entirely.
    private val CHROME_ROLES = setOf(
        "AXToolbar", "AXMenuBar", "AXMenuBarItem"
    )
}
