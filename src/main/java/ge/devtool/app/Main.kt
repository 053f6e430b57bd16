/*
 * Command-line entry point that picks the Android or iOS path from the first argument. Both paths
 * capture a screenshot, fetch a raw hierarchy dump, turn it into UiNodes and print one line per
 * node. The Android path sends adb's XML through AccessNodeTree and UiNodeParser. The iOS path
 * compiles the dump tool, rejects a refused-access error and parses with the screenshot size.
 * Every failure goes through fail, which writes to stderr and ends the process.
 */
package ge.devtool.app

import app.hierarchy.AccessNodeTree
import app.hierarchy.HierarchyDumper
import app.hierarchy.IosHierarchyParser
import app.hierarchy.UiNode
import app.hierarchy.UiNodeParser
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

private const val USAGE = "usage: (android <serial> | ios <udid>)"

/** `android <serial>` or `ios <udid>`: captures the screen, dumps its hierarchy and prints the nodes. */
fun main(args: Array<String>) = runBlocking {
    // Exactly two arguments are required; any other count exits with code 2 before args[0] is
    // read.
    val serial = args.getOrNull(1).takeIf { args.size == 2 } ?: fail(USAGE, 2)
    val nodes: List<UiNode> = when (args[0]) {
        "android" -> {
            val screenshot = HierarchyDumper.captureAndroidScreenshot(serial)
            println("Screenshot: ${screenshot.width}x${screenshot.height}")
            val xml = HierarchyDumper.dumpAndroidHierarchy(serial, ::println)
            if (xml.isBlank()) fail("No UI hierarchy from $serial")
            UiNodeParser.buildNodes(AccessNodeTree.fromXml(xml))
        }
        "ios" -> {
            val screenshot = HierarchyDumper.captureSimulatorScreenshot(serial)
            println("Screenshot: ${screenshot.width}x${screenshot.height}")
            if (!HierarchyDumper.ensureToolCompiled(::println)) fail("The iOS hierarchy dump tool could not be compiled")
            val dump = HierarchyDumper.dumpIosHierarchy(serial)
            if (dump.isBlank()) fail("No UI hierarchy from $serial")
            if (IosHierarchyParser.isAccessibilityDenied(dump)) fail("Accessibility access was refused to the dump tool")
            // The screenshot size is passed in, so the node bounds come out in the screenshot's
            // pixel space.
            IosHierarchyParser.parseNodes(dump, screenshot.width, screenshot.height)
        }
        else -> fail(USAGE, 2)
    }
    for (node in nodes) {
        val b = node.bounds
        println(
            "[${b.left},${b.top}][${b.right},${b.bottom}] ${node.className} text=\"${node.text}\" " +
                "hint=\"${node.hintText.ifBlank { node.hint }}\" clickable=${node.clickable} ignorable=${node.isIgnorable()}"
        )
    }
}

/**
 * The Nothing return type lets fail stand in elvis expressions and when branches.
 */
private fun fail(message: String, code: Int = 1): Nothing {
    System.err.println(message)
    exitProcess(code)
}
