/*
 * Writes a text file in one call, creating any missing parent folders first.
 */
package fileio

import java.io.File

object TextFileWriter {
    /** Writes [text] to [file], making its folder when missing; an I/O failure reaches the caller. */
    fun write(file: File, text: String) {
        file.parentFile?.mkdirs()
        file.writeText(text)
    }
}
