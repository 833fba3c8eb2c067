/*
 * Drives the code scanner end to end through a HostScript. Each test feeds script lines that pick
 * a camera picture or none, start codeScanner.startScanner with a JSON argument, and tap or type
 * on the screen. It then checks the call's result or error, or the texts shown. The last two tests
 * call the model parsing and mapButtons directly, without a screen.
 */
package tech.ralrirel.android.codeScanner

import android.animation.ValueAnimator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import tech.ralrirel.android.codeScanner.CodeScannerModels.CodeScannerButton
import tech.ralrirel.android.codeScanner.CodeScannerModels.CodeScannerInput
import tech.ralrirel.android.codeScanner.CodeScannerModels.ScannerButton
import tech.ralrirel.android.codeScanner.implementation.ui.LaserAnimationView
import tech.ralrirel.android.example.HostScript

@RunWith(RobolectricTestRunner::class)
class CodeScannerModuleTest {
    /**
     * Lazy, so the CAMERA grant is scripted on first use. The permission test builds its own
     * HostScript without that grant.
     */
    private val script by lazy { HostScript().apply { line("granted CAMERA") } }
    /**
     * A JSON fragment without its outer braces, spliced into the start argument. It labels the
     * torch "Torch" and manual input "Type it" and asks for both buttons.
     */
    private val qrScreen = "\"layout\": {\"skin\": {\"code\": \"qr_code\"}, \"i18n\": {\"torch\": \"Torch\", \"manualInput\": \"Type it\"}, \"buttons\": [\"torch\", \"manualInput\"]}"

    /**
     * Settles until the start call has a result and then returns it, so it only serves scans
     * expected to succeed.
     */
    private fun scan(picture: String, json: String): Any? {
        script.line("camera example/scripts/pictures/$picture")
        script.line("codeScanner.startScanner {$json}")
        script.settleUntil { "codeScanner.startScanner" in script.results }
        return script.result("codeScanner.startScanner")
    }

    @Test
    fun theQrScreenReadsAQrCode() {
        assertEquals("https://example.org/hello", scan("qr-code.png", qrScreen))
    }

    @Test
    fun theBarcodeScreenReadsEan13AndCode128() {
        assertEquals("4006381333931", scan("ean-13.png", "\"layout\": {\"skin\": {\"code\": \"barcode_landscape\"}}"))
        // With no layout and only a formats list, the Code 128 picture is still read.
        assertEquals("PARCEL-12345", scan("code-128.png", "\"formats\": [\"code_128\"]"))
    }

    @Test
    fun onlyTheAskedFormatsAreReadAndACodeCanBeTyped() {
        script.line("camera example/scripts/pictures/qr-code.png")
        script.line("codeScanner.startScanner {\"formats\": [\"ean_13\"]}")
        // The QR picture must stay unread because only EAN-13 was asked for. The pause gives the
        // scanner time in which it would have read the picture had that format been allowed.
        Thread.sleep(500)
        script.settle()
        assertFalse("codeScanner.startScanner" in script.results)
        // Typing the code finishes the same pending call that the camera could not.
        script.line("type 4006381333931")
        assertEquals("4006381333931", script.result("codeScanner.startScanner"))
    }

    @Test
    fun formatsThatNameNothingKnownAreRefused() {
        script.line("codeScanner.startScanner {\"formats\": [\"bogus\"]}")
        // An array naming only unknown formats parses to an empty list, not null, and the start
        // call is refused with this error.
        assertEquals("ralrirelBridgeHelper.exposeRalrirelCameraFunctions.emptyFormatsList", script.error("codeScanner.startScanner"))
    }

    @Test
    fun theQrScreenShowsItsTextsAndRunsItsLaserWithoutButtons() {
        script.line("camera none")
        script.line("codeScanner.startScanner {\"layout\": {\"skin\": {\"code\": \"qr_code\", \"laserAnimation\": {\"enabled\": true}}, " +
            "\"i18n\": {\"title\": \"Scan\", \"description\": \"Hold still\"}}}")
        assertEquals("  shows: [Close, Scan, Hold still]", script.output.last())
        val laser = script.screen!!.get().findViewById<LaserAnimationView>(R.id.laser_view)
        // A non-null animator field shows that startAnimation ran for the enabled laser.
        assertNotNull(ReflectionHelpers.getField<ValueAnimator?>(laser, "animator"))
        script.line("tap Close")
    }

    @Test
    fun aSecondLaunchFailsWhileTheFirstRunsAndCloseAbortsTheFirst() {
        script.line("camera none")
        script.line("codeScanner.startScanner {$qrScreen}")
        script.line("codeScanner.startScanner {}")
        script.line("tap Close")
        // Only lines starting with "<-" carry call outcomes. The second launch fails at once, and
        // Close then aborts the first.
        assertEquals(
            listOf("codeScanner.already.running", "QRCodeScanner.aborted"),
            script.output.filter { it.startsWith("<-") }.map { it.substringAfter("error: ") }
        )
    }

    @Test
    fun torchAndManualInputButtonsOnBothScreens() {
        script.line("camera none")
        script.line("codeScanner.startScanner {$qrScreen}")
        script.line("tap Torch")
        script.line("tap Torch")
        // Two taps turn the torch on and then off, as logged under the "CameraStandIn" tag.
        assertEquals(listOf("torch on", "torch off"), ShadowLog.getLogsForTag("CameraStandIn").map { it.msg })
        script.line("tap Type it")
        assertEquals("camera.scanner.manualInput", script.error("codeScanner.startScanner"))
        // The barcode screen keeps its torch word when i18n has none, and shows the layout's buttons.
        script.line("codeScanner.startScanner {\"layout\": {\"skin\": {\"code\": \"barcode_portrait\"}, \"i18n\": {\"title\": \"Scan\"}}}")
        script.line("tap Torch")
        assertEquals("torch on", ShadowLog.getLogsForTag("CameraStandIn").last().msg)
        // Typing a code ends this barcode scan, so the next launch is not refused as already
        // running.
        script.line("type 123")
        script.line("codeScanner.startScanner {\"layout\": {\"skin\": {\"code\": \"barcode_landscape\"}, " +
            "\"i18n\": {\"title\": \"Scan\", \"torch\": \"Lamp\", \"manualInput\": \"Key it in\"}, \"buttons\": [\"manualInput\", \"torch\"]}}")
        // The shown texts are the title, the toggle button's torch word and the input hint, then
        // the layout's buttons in the requested order, manualInput before torch.
        assertEquals("  shows: [Scan, Lamp, Key it in, Key it in, Lamp]", script.output.last())
        script.line("tap Key it in")
        assertEquals("camera.scanner.manualInput", script.error("codeScanner.startScanner"))
    }

    @Test
    fun aRefusedCameraPermissionIsDeniedOrBlocked() {
        val fresh = HostScript()
        fresh.line("codeScanner.startScanner {}")
        fresh.line("dialog")
        // With no rationale to show, a refusal counts as blocked. Once a rationale is wanted, the
        // same refusal counts as denied.
        assertEquals("codeScanner.permission.blocked", fresh.error("codeScanner.startScanner"))
        fresh.line("rationale CAMERA true")
        fresh.line("codeScanner.startScanner {}")
        fresh.line("dialog")
        assertEquals("codeScanner.permission.denied", fresh.error("codeScanner.startScanner"))
    }

    @Test
    fun inputParsingKeepsKnownValuesOnly() {
        val input = CodeScannerInput(JSONObject(
            "{\"formats\": [\"qr_code\", \"QR_CODE\"], \"layout\": {\"skin\": {\"code\": \"nope\", \"laserAnimation\": {}}," +
                " \"i18n\": {\"title\": \"\", \"torch\": \"Torch\"}, \"buttons\": [\"torch\", \"flash\", \"torch\"]}}"
        ))
        // "QR_CODE" is dropped because format matching is case-sensitive.
        assertEquals(listOf(CodeScannerModels.CodeFormats.QR_CODE), input.formats)
        // The unknown skin code "nope" becomes null, and the empty laserAnimation object takes
        // both defaults.
        assertEquals(CodeScannerModels.CodeScannerSkinConfig(null, CodeScannerModels.LaserAnimation(false, "#FF0000")), input.layout!!.skin)
        assertEquals(CodeScannerModels.CodeScannerI18n(torch = "Torch"), input.layout!!.i18n)
        // "flash" is dropped while the duplicate torch stays, in order.
        assertEquals(listOf(CodeScannerButton.TORCH, CodeScannerButton.TORCH), input.layout!!.buttons)
        assertEquals(CodeScannerInput(null, null), CodeScannerInput(JSONObject("{}")))
    }

    @Test
    fun mapButtonsPairsEachButtonWithItsLabelAndDropsUnlabelledOnes() {
        val layout = CodeScannerModels.CodeScannerLayout(
            i18n = CodeScannerModels.CodeScannerI18n(torch = "Torch", manualInput = ""),
            buttons = listOf(CodeScannerButton.MANUAL_INPUT, CodeScannerButton.TORCH)
        )
        // The empty manualInput label drops that button. A layout with no buttons gives an empty
        // list.
        assertEquals(listOf(ScannerButton(CodeScannerButton.TORCH, "Torch")), layout.mapButtons())
        assertEquals(emptyList<ScannerButton>(), CodeScannerModels.CodeScannerLayout().mapButtons())
    }
}
