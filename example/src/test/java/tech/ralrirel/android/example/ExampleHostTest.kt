/*
 * Checks that calling a name no module exposes ends in a failure whose message is "unknown method"
 * followed by that name.
 */
package tech.ralrirel.android.example

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExampleHostTest {
    @Test
    fun aCallToAMethodNoModuleExposesEndsInAnError() {
        val script = HostScript()
        script.line("nothing.here {}")
        assertEquals("unknown method nothing.here", script.error("nothing.here"))
    }
}
