/*
 * Parses the bounds string once, at construction. The accessors read the four cached numbers and
 * fall back to 0 when parsing failed. BoundsValidator adds a rule that no edge may be negative.
 */
package app.hierarchy

/** A node's bounds as uiautomator writes them: "[left,top][right,bottom]". */
class NodeBounds(raw: String) {
    /**
     * "[0,10][300,110]" gives [0, 10, 300, 110]; drop(1) removes the whole-match group. Any other
     * form gives null.
     */
    private val values = pattern.matchEntire(raw.trim())?.groupValues?.drop(1)?.map(String::toInt)

    /** False when the dump didn't give the bounds in the "[l,t][r,b]" form. */
    fun isWellFormed(): Boolean = values != null
    fun left(): Int = values?.get(0) ?: 0
    fun top(): Int = values?.get(1) ?: 0
    fun right(): Int = values?.get(2) ?: 0
    fun bottom(): Int = values?.get(3) ?: 0
    fun width(): Int = right() - left()
    fun height(): Int = bottom() - top()

    private companion object {
        // Each number has at most nine digits, so toInt cannot overflow. A minus sign is allowed
        // so that off-screen edges still parse.
        val pattern = Regex("""\[(-?\d{1,9}),(-?\d{1,9})]\[(-?\d{1,9}),(-?\d{1,9})]""")
    }
}

object BoundsValidator {
    /**
     * For example, "[-20,0][100,50]" parses but fails this check.
     */
    fun isValid(bounds: NodeBounds): Boolean =
        bounds.isWellFormed() && minOf(bounds.left(), bounds.top(), bounds.right(), bounds.bottom()) >= 0
}
