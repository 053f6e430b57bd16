/*
 * Converts an indexed accessibility tree into a flat list of UiNode snapshots. buildNodes visits
 * the indices in order and passes two values down from each parent: whether an edit text lies
 * above, and the nearest list item index. It then hands each index to createNode, which drops
 * nodes with invalid bounds and computes an input hint through LabelResolver.
 */
package app.hierarchy

import ge.devtool.app.a11y.scan.UiBounds

object UiNodeParser {
    /**
     * Matches ids like com.app:id/name. A bare name, or one whose package starts with a digit,
     * does not match.
     */
    private val resourceIdPattern = Regex("^[a-zA-Z][a-zA-Z0-9_.]*:id/.+$")

    private val containerClasses = setOf(
        "android.view.View",
        "android.view.ViewGroup",
        "android.widget.FrameLayout"
    )

    /**
     * Stored in lowercase because isEditTextClass lowercases its argument, so that check ignores
     * case.
     */
    private val editTextClasses = setOf(
        "android.widget.edittext",
        "android.widget.autocompletetextview",
        "android.widget.multiautocompletetextview",
        "android.widget.searchview",
        "android.inputmethodservice.extractedittext"
    )

    /**
     * Matched by exact name, so a subclass with another name does not count as a list.
     */
    private val scrollableClasses = setOf(
        "androidx.recyclerview.widget.RecyclerView",
        "android.widget.ListView",
        "android.widget.GridView",
        "android.widget.ExpandableListView",
        "androidx.viewpager.widget.ViewPager",
        "androidx.viewpager2.widget.ViewPager2"
    )

    fun isEditTextClass(className: String): Boolean {
        return className.lowercase() in editTextClasses
    }

    fun isScrollableClass(className: String): Boolean {
        return className in scrollableClasses
    }

    fun buildNodes(tree: AccessNodeTree): List<UiNode> {
        // Both arrays are indexed by tree position, not output position, so a node dropped by
        // createNode still passes its values on; root nodes keep false and -1.
        val insideEditTextFlags = BooleanArray(tree.size())
        val listItemIndexes = IntArray(tree.size()) { -1 }
        val nodes = ArrayList<UiNode>(tree.size())

        // Parents come before their children, so flags and list indexes are inherited top-down
        for (i in 0 until tree.size()) {
            val node = tree.node(i)
            val parentIdx = node.parentIndex()

            if (parentIdx >= 0) {
                val parent = tree.node(parentIdx)
                val parentBounds = parent.bounds()
                val parentValid = isValidBounds(parentBounds)
                // An edit text parent with invalid bounds does not mark its children, but a flag
                // inherited from higher up still carries through.
                insideEditTextFlags[i] = insideEditTextFlags[parentIdx] || (parentValid && isEditTextClass(parent.className()))
                // A list parent restarts the index from the child's own listItemIndex, so nested
                // lists report the innermost one; for example, a RecyclerView child with index 2
                // gives 2 to all its descendants.
                listItemIndexes[i] = if (parentValid && isScrollableClass(parent.className())) {
                    node.listItemIndex()
                } else {
                    listItemIndexes[parentIdx]
                }
            }

            createNode(
                tree = tree,
                index = i,
                insideEditText = insideEditTextFlags[i],
                listItemIndex = listItemIndexes[i]
            )?.let(nodes::add)
        }
        return nodes
    }

    private fun createNode(
        tree: AccessNodeTree,
        index: Int,
        insideEditText: Boolean,
        listItemIndex: Int
    ): UiNode? {
        val node = tree.node(index)
        if (!isValidBounds(node.bounds())) return null

        val className = node.className()
        val unlabeledContainer = isUnlabeledContainer(node.resourceId(), className)
        val isEditText = isEditTextClass(className)
        // Hints are computed only for edit texts, password nodes and their descendants. A root
        // node, or one with no nearby label, falls back to the readable resource id, which is
        // empty for a blank id.
        val hint = if (isEditText || node.isPassword() || insideEditText) {
            LabelResolver.findLabel(tree, index) ?: LabelResolver.toReadableName(node.resourceId())
        } else ""

        val b = node.bounds()

        return UiNode(
            text = node.text().trim(),
            resourceId = node.resourceId(),
            className = className,
            packageName = node.packageName(),
            contentDesc = node.contentDesc(),
            clickable = node.isClickable(),
            longClickable = node.isLongClickable(),
            enabled = node.isEnabled(),
            focused = node.isFocused(),
            selected = node.isSelected(),
            scrollable = node.isScrollable(),
            password = node.isPassword(),
            bounds = UiBounds(b.left(), b.top(), b.right(), b.bottom()),
            testTag = if (unlabeledContainer && node.resourceId().isNotBlank()) node.resourceId() else "",
            isComposeNode = unlabeledContainer,
            insideInputField = insideEditText || isEditText,
            isNotAccessibleFriendly = node.isNotAccessibleFriendly(),
            listItemIndex = listItemIndex,
            hintText = hint
        )
    }

    private fun isValidBounds(bounds: NodeBounds): Boolean {
        // Besides passing BoundsValidator, a node needs a positive width and height to be kept.
        return BoundsValidator.isValid(bounds) && bounds.width() > 0 && bounds.height() > 0
    }

    // Generic container class without a regular "package:id/name" resource id
    private fun isUnlabeledContainer(resourceId: String, className: String): Boolean {
        return className in containerClasses &&
            (resourceId.isBlank() || !resourceIdPattern.matches(resourceId))
    }
}
