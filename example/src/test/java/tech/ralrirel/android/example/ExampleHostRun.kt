package tech.ralrirel.android.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The example host's launcher: `mvn test -Dtest=ExampleHostRun -Dscript=<file>` plays the
 * script (see README) with Robolectric as the Android host.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {
    @Test
    fun run() {
        val script = System.getProperty("script") ?: throw IllegalArgumentException("give -Dscript=<file>")
        HostScript().run(File(script).readLines())
    }
}
