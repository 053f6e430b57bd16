/*
 * A pixel rectangle given by its edges; width and height are derived from them.
 */
package ge.devtool.app.a11y.scan

data class UiBounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
