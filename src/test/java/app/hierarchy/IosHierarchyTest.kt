/*
 * Exercises the iOS path through the xcrun and swiftc found on PATH. It covers simulator
 * screenshots, one-time compilation of the dump tool, device-name lookup, and the parser's
 * scaling, filtering and error handling.
 */
package app.hierarchy

import ge.devtool.app.a11y.scan.UiBounds
import ge.devtool.app.storage.AppPaths
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs against stubs/xcrun and stubs/swiftc, which the build puts first on PATH. */
class IosHierarchyTest {
    private val udid = "8F3C1A2B-4D5E-4F60-9A7B-1C2D3E4F5A6B"

    @Test
    fun `captures the simulator screenshot, and the default size for an unknown one`() {
        val shot = HierarchyDumper.captureSimulatorScreenshot(udid)
        // The known simulator gives a 390x844 image.
        assertEquals(390 to 844, shot.width to shot.height)

        val none = HierarchyDumper.captureSimulatorScreenshot("no-such-udid")
        // Unlike Android, a failed capture still reports a default 1170x2532 size.
        assertEquals(listOf(null, null, 1170, 2532), listOf(none.base64, none.bytes, none.width, none.height))
    }

    @Test
    fun `compiles the tool once, dumps the simulator and builds nodes`() {
        // Deleting the compiled tool from the data folder forces the first call to compile it.
        AppPaths.dataDir.resolve("ios_hierarchy_dump").delete()
        val progress = mutableListOf<String>()
        assertTrue(HierarchyDumper.ensureToolCompiled { progress += it })
        assertTrue(HierarchyDumper.ensureToolCompiled { progress += it })
        // Only the first call compiles; the second reuses the binary and reports nothing.
        assertEquals(listOf("   Compiling iOS hierarchy dump tool..."), progress)

        val nodes = IosHierarchyParser.parseNodes(HierarchyDumper.dumpIosHierarchy(udid), 390, 844)
        // The accessibility roles become class names, kept in dump order.
        assertEquals(listOf("AXGroup", "AXTextField", "AXSecureTextField", "AXButton", "AXList"), nodes.map { it.className })
        assertEquals(UiBounds(20, 84, 370, 128), nodes[1].bounds)
    }

    @Test
    fun `finds the device name by udid`() {
        // Devices are grouped under runtime keys, and the lookup searches every group; an unknown
        // udid gives null.
        val json = """{"devices": {"iOS-18": [{"udid": "A", "name": "iPhone 16"}], "iOS-17": [{"udid": "B", "name": "iPad"}]}}"""
        assertEquals("iPad", HierarchyDumper.parseDeviceName(json, "B"))
        assertNull(HierarchyDumper.parseDeviceName(json, "C"))
    }

    @Test
    fun `without a content group the area below the title bar is scaled, and outside nodes dropped`() {
        // The 28-high menu bar is the title bar, so the area from y=28 down, 100x200, is scaled to
        // 200x400, a factor of 2. The button at (10,48) sized 50x20 becomes left (10-0)*2=20, top
        // (48-28)*2=40, right 120, bottom 80. The node at y=300 lies outside and is dropped, and
        // the window and menu bar are not kept either.
        val dump = """{"wx": 0, "wy": 0, "ww": 100, "wh": 228, "nodes": [
            {"x": 0, "y": 0, "w": 100, "h": 228, "role": "AXWindow"},
            {"x": 0, "y": 0, "w": 100, "h": 28, "role": "AXMenuBar"},
            {"x": 10, "y": 48, "w": 50, "h": 20, "role": "AXButton", "title": "OK"},
            {"x": 0, "y": 300, "w": 50, "h": 20, "role": "AXStaticText", "title": "Below"}]}"""
        val nodes = IosHierarchyParser.parseNodes(dump, 200, 400)
        assertEquals(1, nodes.size)
        assertEquals(UiBounds(20, 40, 120, 80), nodes[0].bounds)
        assertTrue(nodes[0].clickable)
    }

    @Test
    fun `an error dump gives no nodes and tells a refusal`() {
        val denied = """{"error": "accessibility_denied"}"""
        // An error object gives no nodes. Only the "accessibility_denied" error counts as a
        // refusal.
        assertEquals(emptyList<UiNode>(), IosHierarchyParser.parseNodes(denied, 390, 844))
        assertTrue(IosHierarchyParser.isAccessibilityDenied(denied))
        assertFalse(IosHierarchyParser.isAccessibilityDenied("""{"error":"window_not_found"}"""))
    }
}
