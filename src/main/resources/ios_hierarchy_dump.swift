// ios_hierarchy_dump [device name]
// Prints the accessibility tree of the Simulator window whose title holds the device name (the
// first window when none is given) as one JSON object: the window's frame (wx, wy, ww, wh) and
// its nodes, depth first, in screen points; or {"error": "..."}.
import AppKit
import ApplicationServices

func attribute(_ element: AXUIElement, _ name: String) -> AnyObject? {
    var value: AnyObject?
    return AXUIElementCopyAttributeValue(element, name as CFString, &value) == .success ? value : nil
}

func text(_ element: AXUIElement, _ name: String) -> String {
    guard let value = attribute(element, name) else { return "" }
    return value as? String ?? "\(value)"
}

func frame(_ element: AXUIElement) -> CGRect {
    var origin = CGPoint.zero
    var size = CGSize.zero
    if let value = attribute(element, kAXPositionAttribute) { AXValueGetValue(value as! AXValue, .cgPoint, &origin) }
    if let value = attribute(element, kAXSizeAttribute) { AXValueGetValue(value as! AXValue, .cgSize, &size) }
    return CGRect(origin: origin, size: size)
}

func emit(_ object: [String: Any]) -> Never {
    let data = try! JSONSerialization.data(withJSONObject: object)
    print(String(data: data, encoding: .utf8)!)
    exit(0)
}

var nodes: [[String: Any]] = []

func walk(_ element: AXUIElement) {
    let f = frame(element)
    nodes.append([
        "x": f.origin.x, "y": f.origin.y, "w": f.width, "h": f.height,
        "role": text(element, kAXRoleAttribute),
        "title": text(element, kAXTitleAttribute),
        "value": text(element, kAXValueAttribute),
        "label": text(element, kAXDescriptionAttribute),
        "id": text(element, kAXIdentifierAttribute),
        "enabled": attribute(element, kAXEnabledAttribute) as? Bool ?? true,
        "focused": attribute(element, kAXFocusedAttribute) as? Bool ?? false,
    ])
    for child in attribute(element, kAXChildrenAttribute) as? [AXUIElement] ?? [] { walk(child) }
}

guard AXIsProcessTrusted() else { emit(["error": "accessibility_denied"]) }
guard let simulator = NSRunningApplication.runningApplications(withBundleIdentifier: "com.apple.iphonesimulator").first
else { emit(["error": "simulator_not_running"]) }

let app = AXUIElementCreateApplication(simulator.processIdentifier)
let windows = attribute(app, kAXWindowsAttribute) as? [AXUIElement] ?? []
let deviceName = CommandLine.arguments.dropFirst().first
guard let window = windows.first(where: { deviceName == nil || text($0, kAXTitleAttribute).contains(deviceName!) })
else { emit(["error": "window_not_found"]) }

walk(window)
let windowFrame = frame(window)
emit(["wx": windowFrame.origin.x, "wy": windowFrame.origin.y, "ww": windowFrame.width, "wh": windowFrame.height, "nodes": nodes])
