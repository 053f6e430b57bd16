/*
 * Holds a flat snapshot of one on-screen node and decides whether it should be left out.
 * isIgnorable returns true at the first rule that matches: membership in an input field, a
 * widget-class keyword, a password flag, a focused Compose node, a hint keyword in the tag or id,
 * or a wide static text block.
 */
package app.hierarchy

import ge.devtool.app.a11y.scan.UiBounds

/**
 * UiNodeParser.createNode sets only the fields up to hintText, so children and the later fields
 * keep their defaults and parsed nodes form a flat list.
 */
data class UiNode(
    val text: String,
    val resourceId: String,
    val className: String,
    val packageName: String = "",
    val contentDesc: String,
    val clickable: Boolean,
    val longClickable: Boolean,
    val enabled: Boolean,
    val focused: Boolean,
    val selected: Boolean = false,
    val scrollable: Boolean,
    val password: Boolean,
    val bounds: UiBounds,
    val testTag: String = "",
    val isComposeNode: Boolean = false,
    val insideInputField: Boolean = false,
    val isNotAccessibleFriendly: Boolean = false,
    val listItemIndex: Int = -1,
    val hintText: String = "",
    val children: List<UiNode> = emptyList(),
    val hint: String = "",
    val container: Boolean = false,
    val resolvedId: String = "",
    val hintMasked: Boolean = false,
    val textInput: Boolean = false,
    val checked: Boolean = false
) {
    fun isIgnorable(): Boolean {
        if (insideInputField) return true
        val lowerClass = className.lowercase()
        if (FieldKeywords.widgetClasses.any { lowerClass.contains(it) }) return true
        if (password) return true
        if (isComposeNode && focused) return true

        // The test tag takes precedence over the resource id when matching keywords
        val identifier = testTag.ifBlank { resourceId }
        val idLower = identifier.lowercase()
        if (idLower.isNotBlank() && FieldKeywords.hintKeywords.any { idLower.contains(it) }) return true

        // Non-clickable Compose node with text and a wide, moderately tall shape
        if (isComposeNode && !clickable && text.isNotBlank()) {
            val width = bounds.width
            val height = bounds.height
            // For example, a node 100 high and 250 wide is ignored, while one 150 wide is not.
            if (height in 50..400 && width >= height * 2) return true
        }

        return false
    }
}
