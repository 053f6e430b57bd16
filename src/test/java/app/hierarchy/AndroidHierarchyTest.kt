/*
 * Exercises the Android path through the adb found on PATH: screenshot capture, hierarchy dump,
 * parsing into UiNodes, the compressed retry, readable names built from ids, and the rules of
 * isIgnorable. The serial emulator-5554 answers normally, emulator-5556 fails its dumps and
 * no-such-device fails everything.
 */
package app.hierarchy

import ge.devtool.app.a11y.scan.UiBounds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs against stubs/adb, which the build puts first on PATH. */
class AndroidHierarchyTest {

    @Test
    fun `captures the device screenshot, and nothing for an unknown device`() = runBlocking {
        // The known device gives a 320x640 image.
        val shot = HierarchyDumper.captureAndroidScreenshot("emulator-5554")
        assertEquals(320 to 640, shot.width to shot.height)
        assertNotNull(shot.base64)

        val none = HierarchyDumper.captureAndroidScreenshot("no-such-device")
        // A failed capture gives nulls and a zero size; no exception is thrown.
        assertEquals(listOf(null, null, 0, 0), listOf(none.base64, none.bytes, none.width, none.height))
    }

    @Test
    fun `dumps the hierarchy and builds nodes`() = runBlocking {
        val progress = mutableListOf<String>()
        val xml = HierarchyDumper.dumpAndroidHierarchy("emulator-5554") { progress += it }
        // A dump that succeeds on the first try reports no progress lines.
        assertEquals(emptyList<String>(), progress)
        val list = UiNodeParser.buildNodes(AccessNodeTree.fromXml(xml))
        // The off-screen view with a negative left edge is dropped
        assertEquals(15, list.size)
        // Nodes are keyed by their text, or by resource id when the text is blank; associateBy
        // keeps the last node for a repeated key.
        val nodes = list.associateBy { it.text.ifBlank { it.resourceId } }
        // The empty input has no text, so it is found by id; its hintText equals the text of the
        // separate "Email address" node.
        val email = nodes.getValue("com.example.shop:id/et_email")
        assertEquals("Email address", email.hintText)
        // Placeholder text drawn inside the field is marked insideInputField and takes the field's
        // hintText.
        val placeholder = nodes.getValue("name@example.com")
        assertTrue(placeholder.insideInputField)
        assertEquals("Email address", placeholder.hintText)
        // This field's hintText matches toReadableName of its id, as checked in the readable-name
        // test.
        assertEquals("Confirm Password", nodes.getValue("com.example.shop:id/edt_confirmPassword").hintText)
        // List rows carry their position in the list; the label, which is not read as a list item,
        // gets -1.
        assertEquals(0, nodes.getValue("Apples").listItemIndex)
        assertEquals(1, nodes.getValue("Pears").listItemIndex)
        assertEquals(-1, nodes.getValue("Email address").listItemIndex)
        val banner = nodes.getValue("Free delivery over \$50")
        // A Compose node keeps its test tag from the dump.
        assertTrue(banner.isComposeNode)
        assertEquals("promo_banner", banner.testTag)
        // single also asserts that exactly one ImageButton is present.
        assertTrue(list.single { it.className == "android.widget.ImageButton" }.isNotAccessibleFriendly)
    }

    @Test
    fun `a failed dump is retried compressed and gives nothing`() = runBlocking {
        val progress = mutableListOf<String>()
        // A dump that fails even after the retry gives an empty string, not an exception, and
        // reports exactly one retry line.
        assertEquals("", HierarchyDumper.dumpAndroidHierarchy("emulator-5556") { progress += it })
        assertEquals(listOf("   Retrying with --compressed flag..."), progress)
    }

    @Test
    fun `readable names drop input prefixes and split camel case`() {
        // "edt_" and "txt" prefixes are removed and camel case is split, while "edit" stays as a
        // word. A lone "input" becomes "Input", and an id with nothing after the slash gives "".
        assertEquals("Confirm Password", LabelResolver.toReadableName("com.example:id/edt_confirmPassword"))
        assertEquals("First Name", LabelResolver.toReadableName("txtFirstName"))
        assertEquals("Edit Name", LabelResolver.toReadableName("com.example:id/editName"))
        assertEquals("Input", LabelResolver.toReadableName("com.example:id/input"))
        assertEquals("", LabelResolver.toReadableName("com.example:id/"))
    }

    @Test
    fun `ignorable nodes`() {
        // The defaults describe a plain, enabled 300x100 TextView, so each case changes only the
        // fields it is about.
        fun node(
            className: String = "android.widget.TextView", resourceId: String = "", text: String = "",
            password: Boolean = false, focused: Boolean = false, clickable: Boolean = false,
            compose: Boolean = false, testTag: String = "", insideInput: Boolean = false,
            bounds: UiBounds = UiBounds(0, 0, 300, 100)
        ) = UiNode(
            text = text, resourceId = resourceId, className = className, contentDesc = "",
            clickable = clickable, longClickable = false, enabled = true, focused = focused,
            scrollable = false, password = password, bounds = bounds, testTag = testTag,
            isComposeNode = compose, insideInputField = insideInput
        )

        // Plain visible text is kept.
        assertFalse(node(text = "Title").isIgnorable())
        assertTrue(node(insideInput = true).isIgnorable())
        // The class name matches an entry of FieldKeywords.widgetClasses once lower-cased.
        assertTrue(node(className = "android.widget.AutoCompleteTextView").isIgnorable())
        assertTrue(node(password = true).isIgnorable())
        assertTrue(node(compose = true, focused = true).isIgnorable())
        // The id contains "input", one of FieldKeywords.hintKeywords.
        assertTrue(node(resourceId = "com.example:id/search_input").isIgnorable())
        // The test tag is matched instead of the resource id
        assertFalse(node(resourceId = "com.example:id/search_input", testTag = "title").isIgnorable())
        // Non-clickable Compose text 300 wide is ignorable, but the same node 150 wide is not, so
        // the width limit lies between 150 and 300. Being clickable also keeps a node.
        assertTrue(node(compose = true, text = "A long paragraph").isIgnorable())
        assertFalse(node(compose = true, text = "Narrow", bounds = UiBounds(0, 0, 150, 100)).isIgnorable())
        assertFalse(node(compose = true, text = "Button", clickable = true).isIgnorable())
    }
}
