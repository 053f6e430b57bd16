/*
 * Produces human-readable labels for input fields in an accessibility node tree. findLabel looks
 * up to two levels above a node for an ancestor's content description or a sibling's text.
 * toReadableName instead builds a title-cased name from the resource id.
 */
package app.hierarchy

object LabelResolver {
    fun findLabel(tree: AccessNodeTree, index: Int): String? {
        val parentIdx = tree.node(index).parentIndex().takeIf { it >= 0 } ?: return null
        val grandparentIdx = tree.node(parentIdx).parentIndex().takeIf { it >= 0 }
        // Tries the parent's description first, then the parent's other children, then the
        // grandparent's description and finally its other children. A root node has already
        // returned null above.
        return tree.node(parentIdx).contentDesc().trim().takeIf { it.isNotBlank() }
            ?: findNearbyLabel(tree, parentIdx, index)
            ?: grandparentIdx?.let { tree.node(it).contentDesc().trim().takeIf { s -> s.isNotBlank() } }
            ?: grandparentIdx?.let { findNearbyLabel(tree, it, parentIdx) }
    }

    // First non-blank text among the children of index, skipping excludeIndex and edit texts
    private fun findNearbyLabel(tree: AccessNodeTree, index: Int, excludeIndex: Int): String? {
        for (i in tree.childIndices(index)) {
            if (i != excludeIndex) {
                val child = tree.node(i)
                val t = child.text().trim()
                // The class test is a lowercase substring check, so any class whose name contains
                // edittext is skipped.
                if (t.isNotBlank() && !child.className().lowercase().contains("edittext")) {
                    return t
                }
            }
        }
        return null
    }

    private val prefixes = listOf(
        "edt_", "ed_", "et_", "txt_", "input_", "field_", "tf_",
        "edt", "ed", "et", "txt", "input", "field", "tf"
    )

    fun toReadableName(resourceId: String): String {
        if (resourceId.isBlank()) return ""
        val shortName = resourceId.substringAfterLast("/")
        if (shortName.isBlank()) return ""

        val cleanLower = shortName.lowercase()
        // A bare prefix counts only before a new word (txtFirstName), not inside one (editName)
        val stripped = prefixes.firstOrNull {
            // The length check stops a bare txt from being stripped to nothing and keeps
            // shortName[it.length] in range; for example et_first_name loses et_ and reads First
            // Name.
            cleanLower.startsWith(it) && shortName.length > it.length &&
                (it.endsWith("_") || !shortName[it.length].isLowerCase())
        }
            ?.let { shortName.substring(it.length) }
            ?: shortName

        val words = stripped
            .replace("_", " ")
            .replace(Regex("([a-z])([A-Z])")) { "${it.groupValues[1]} ${it.groupValues[2]}" }
            .split(" ")
            .filter { it.isNotBlank() }
            .joinToString(" ") { word -> word.replaceFirstChar { c -> c.uppercase() } }

        // When only underscores remain after stripping, as et___ leaves __, the short name is
        // returned unchanged.
        return words.ifBlank { shortName }
    }
}
