package ge.devtool.app.a11y.scan

/** Anchors the bundled resources (such as ios_hierarchy_dump.swift) on the classpath. */
class AccessibilityScanner
