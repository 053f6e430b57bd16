/*
 * Sets where app data lives: a .devtool folder in the user's home, with reports inside it.
 */
package ge.devtool.app.storage

import java.io.File

object AppPaths {
    /** The app's data folder under the user's home. */
    val dataDir: File = File(System.getProperty("user.home"), ".devtool")

    fun reportsDir(): File = dataDir.resolve("reports")
}
