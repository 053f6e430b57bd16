/*
 * Parses a uiautomator XML dump into a flat, indexed list where each entry records its parent's
 * index, so the tree shape is kept without nested objects. fromXml walks the DOM depth first and
 * adds each `node` element before descending into it, so every child gets a larger index than its
 * parent. Node is a thin view over its DOM Element: each accessor reads an attribute when called,
 * so nothing is copied or checked at parse time. Callers build the tree with fromXml, then
 * navigate it by index with size, node and childIndices.
 */
package app.hierarchy

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader

/**
 * A uiautomator dump as a flat list in document order, parents before children.
 * The `<hierarchy>` root is left out, so its children are top nodes.
 */
class AccessNodeTree private constructor(private val nodes: List<Node>) {

    fun size(): Int = nodes.size

    fun node(index: Int): Node = nodes[index]

    /**
     * Scans the whole list on every call. Passing -1 gives the top nodes. Example: for parents
     * [-1, 0, 1, 0], childIndices(0) is [1, 3].
     */
    fun childIndices(index: Int): List<Int> = nodes.indices.filter { nodes[it].parentIndex() == index }

    /**
     * parentIndex is -1 for a top node and otherwise an index into the same list.
     */
    class Node(private val parentIndex: Int, private val element: Element) {
        fun parentIndex(): Int = parentIndex
        /**
         * Parsed again on each call; a missing attribute reads as "" and gives bounds that are not
         * well formed.
         */
        fun bounds(): NodeBounds = NodeBounds(element.getAttribute("bounds"))
        fun className(): String = element.getAttribute("class")
        fun resourceId(): String = element.getAttribute("resource-id")
        fun text(): String = element.getAttribute("text")
        fun packageName(): String = element.getAttribute("package")
        fun contentDesc(): String = element.getAttribute("content-desc")
        fun isClickable(): Boolean = flag("clickable")
        fun isLongClickable(): Boolean = flag("long-clickable")
        fun isEnabled(): Boolean = flag("enabled")
        fun isFocused(): Boolean = flag("focused")
        fun isSelected(): Boolean = flag("selected")
        fun isScrollable(): Boolean = flag("scrollable")
        fun isPassword(): Boolean = flag("password")
        fun isNotAccessibleFriendly(): Boolean = flag("NAF")
        /**
         * A missing or non-numeric attribute gives -1; for example "" gives -1 and "2" gives 2.
         */
        fun listItemIndex(): Int = element.getAttribute("index").toIntOrNull() ?: -1

        /**
         * Only the exact string "true" counts; "TRUE", "1" or a missing attribute read as false.
         */
        private fun flag(name: String): Boolean = element.getAttribute(name) == "true"
    }

    companion object {
        /** Reads the XML that `uiautomator dump` writes. */
        fun fromXml(xml: String): AccessNodeTree {
            // Malformed XML makes parse throw, and the exception leaves fromXml.
            val document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(InputSource(StringReader(xml)))
            val nodes = ArrayList<Node>()
            fun collect(parent: Element, parentIndex: Int) {
                val children = parent.childNodes
                for (i in 0 until children.length) {
                    // Text and whitespace nodes between elements are skipped.
                    val child = children.item(i) as? Element ?: continue
                    // A non-`node` element is skipped together with its whole subtree, because
                    // collect does not descend into it.
                    if (child.tagName != "node") continue
                    nodes.add(Node(parentIndex, child))
                    // The child is added before recursing, so nodes.size - 1 is its own index and
                    // its descendants follow it in pre-order.
                    collect(child, nodes.size - 1)
                }
            }
            // Starts from the `<hierarchy>` element with -1, so its direct `node` children become
            // top nodes.
            collect(document.documentElement, -1)
            return AccessNodeTree(nodes)
        }
    }
}
