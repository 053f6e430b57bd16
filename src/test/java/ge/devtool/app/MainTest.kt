/*
 * Calls main in the test process and captures everything it prints. System.out is swapped for a
 * buffer and restored in finally, even when main throws.
 */
package ge.devtool.app

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MainTest {
    private fun run(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val original = System.out
        // Autoflush is on, so all output is in the buffer when main returns.
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf(*args))
        } finally {
            System.setOut(original)
        }
        return out.toString()
    }

    @Test
    fun `prints the nodes of the sample device and simulator`() {
        val android = run("android", "emulator-5554")
        assertTrue(android.startsWith("Screenshot: 320x640"), android)
        // The confirm field has no text, shows the hint derived from its id and is ignorable.
        assertTrue(android.contains("[16,104][304,156] android.widget.EditText text=\"\" hint=\"Confirm Password\" clickable=true ignorable=true"), android)

        val ios = run("ios", "8F3C1A2B-4D5E-4F60-9A7B-1C2D3E4F5A6B")
        assertTrue(ios.startsWith("Screenshot: 390x844"), ios)
        // The iOS bounds are already scaled to the 390x844 screenshot.
        assertTrue(ios.contains("[20,208][370,268] AXButton text=\"Sign in\" hint=\"\" clickable=true ignorable=false"), ios)
    }
}
