/*
 * Fixed keyword lists for spotting input widgets; every entry is lower case, so mixed-case names
 * must be lower-cased before matching.
 */
package app.hierarchy

/** Lower-case fragments that mark text-entry widgets and input or hint ids. */
object FieldKeywords {
    val widgetClasses = listOf("edittext", "autocompletetextview", "searchview")

    val hintKeywords = listOf("edt_", "input", "field", "hint")
}
