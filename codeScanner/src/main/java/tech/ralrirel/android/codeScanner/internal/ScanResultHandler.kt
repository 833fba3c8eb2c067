/*
 * Finishes a scan by unbinding the camera, resuming the waiting launchScanner coroutine with the
 * code, then closing the activity.
 */
package tech.ralrirel.android.codeScanner.internal

import androidx.camera.lifecycle.ProcessCameraProvider
import kotlin.coroutines.resume

class ScanResultHandler(
    private val cameraProvider: ProcessCameraProvider,
    private val activity: CodeScannerBaseActivity

): (String) -> Unit {
    override fun invoke(barcode: String) {
        cameraProvider.unbindAll()
        ScanContinuationHolder.continuation?.resume(barcode)
        // Clearing the holder lets a later launchScanner call start instead of failing with
        // codeScanner.already.running.
        ScanContinuationHolder.continuation = null
        activity.finish()
    }
}
