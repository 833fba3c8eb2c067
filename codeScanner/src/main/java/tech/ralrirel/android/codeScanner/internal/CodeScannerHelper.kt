package tech.ralrirel.android.codeScanner.internal

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.ralrirel.android.codeScanner.CodeScannerModels
import tech.ralrirel.android.codeScanner.implementation.activities.OpenQRCodeScannerActivity
import tech.ralrirel.android.codeScanner.implementation.activities.OpenResponsiveBarcodeScannerActivity
import tech.ralrirel.android.contracts.PermissionRequesterActivity

/**
 * Helper responsible for launching the appropriate code scanner activity based on the configured skin.
 *
 * This class provides a centralized method to:
 * 1. Choose which scanner UI to present (`OpenQRCodeScannerActivity` or `OpenResponsiveBarcodeScannerActivity`).
 * 2. Ensure camera permission is granted before proceeding.
 * 3. Pass supported barcode formats (if specified) as extras to the launched scanner activity.
 */
class CodeScannerHelper {
    /**
     * Launches the proper code scanner activity based on the skin type provided in the input.
     * Applies optional format constraints and verifies camera permission before launching the scanner intent.
     *
     * This function suspends until the scanner flow completes and a result is available.
     *
     * @param context Activity context used to start the scanner.
     * @param input Configuration describing the skin and format list.
     * @throws IllegalArgumentException If an empty format list is provided.
     * @throws Exception If the camera permission is not granted.
     * @return The scanned code as a `String`.
     */
    @Throws(Exception::class)
    suspend fun launchScanner(
        context: Context,
        input: CodeScannerModels.CodeScannerInput
    ): String {
        // Null means no format constraint, and the extra is then left out. An empty list is
        // rejected here rather than passed on as an empty constraint.
        val formats = input.formats?.map { it.value }?.toTypedArray()
        if (formats != null && formats.isEmpty()) {
            throw IllegalArgumentException("ralrirelBridgeHelper.exposeRalrirelCameraFunctions.emptyFormatsList")
        }

        // Permission is checked before the continuation slot is taken, so a permission failure
        // throws without blocking later launches.
        this.ensureCameraPermission(context)
        // A missing layout or skin falls back to the responsive barcode activity.
        val codeScannerClass = when (input.layout?.skin?.code) {
            CodeScannerModels.CodeScannerSkin.BARCODE_PORTRAIT -> OpenResponsiveBarcodeScannerActivity::class.java
            CodeScannerModels.CodeScannerSkin.BARCODE_LANDSCAPE -> OpenResponsiveBarcodeScannerActivity::class.java
            CodeScannerModels.CodeScannerSkin.QR_CODE -> OpenQRCodeScannerActivity::class.java
            else -> OpenResponsiveBarcodeScannerActivity::class.java
        }

        // Only one scan may run at a time. ScanContinuationHolder is a single shared slot, and
        // ScanResultHandler clears it after resuming.
        return suspendCancellableCoroutine { continuation ->
            val currentContinuation = ScanContinuationHolder.continuation
            if (currentContinuation != null) {
                // A second launch fails at once, and the running scan carries on.
                continuation.resumeWithException(Exception("codeScanner.already.running"))
            } else {
                ScanContinuationHolder.continuation = continuation
                val intent = Intent(context, codeScannerClass)
                if(formats != null) {
                    intent.putExtra("formats", formats)
                }
                intent.putExtra("layout", input.layout)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Requests camera permission if not already granted.
     * Throws an exception if the context is invalid or the permission is denied.
     *
     * @param context Activity context requesting the permission.
     * @throws Exception If the context is not `PermissionRequesterActivity` or permission is not granted.
     */
    @Throws(Exception::class)
    private suspend fun ensureCameraPermission(context: Context) {
        val cameraPermission = Manifest.permission.CAMERA
        val hasPermission = ContextCompat.checkSelfPermission(context, cameraPermission) == PackageManager.PERMISSION_GRANTED
        if(hasPermission) { return }
        if(context !is PermissionRequesterActivity) {
            throw Exception("codeScanner.permission.context.invalid")
        }

        // A missing entry in the response counts as denied.
        val permissionRequestResponse = context.requestPermission(listOf(cameraPermission))()
        val permissionGranted = permissionRequestResponse[cameraPermission] ?: false
        if(!permissionGranted) {
            // After a denial, false from shouldShowRequestPermissionRationale means the system
            // will not prompt again, so this is reported as blocked. True means the user may still
            // be asked.
            val shouldShowRationale:Boolean = ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, cameraPermission)
            if(shouldShowRationale) {
                throw Exception("codeScanner.permission.denied")
            } else {
                throw Exception("codeScanner.permission.blocked")
            }
        }
    }

}
