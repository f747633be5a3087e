/*
 * Drives the whole scan path under Robolectric. With one camera registered and camera permission
 * granted, it opens the scanner from the activation screen and supplies the preview surface that
 * Robolectric never creates. It then feeds the camera shadow a synthetic preview frame holding a
 * QR code until the decoded code activates the app and main's Connect appears. Private library
 * fields are read by reflection to reach the Camera the shadow's preview callback belongs to.
 */
package com.evdeto.app

import android.Manifest
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.camera.CameraInstance
import com.journeyapps.barcodescanner.camera.CameraManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class QrScannerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Depth-first search of the view tree that returns the first BarcodeView found, or null when
     * there is none.
     */
    private fun findBarcodeView(view: View): BarcodeView? = view as? BarcodeView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findBarcodeView(group.getChildAt(it)) } }

    /**
     * Reads a private field declared on the given class, which may be a superclass of the owner's
     * runtime class.
     */
    private fun field(owner: Any, type: Class<*>, name: String) =
        type.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    @Test
    fun scannedKnownCodeActivatesAndOpensMain() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = launchApp()
        compose.onNodeWithText("Scan QR code").performClick()
        compose.waitForIdle()
        val scanner = findBarcodeView(activity.window.decorView)!!
        // Robolectric gives the preview no surface: hand one to the TextureView as the OS would.
        val texture = scanner.getChildAt(0) as TextureView
        val surface = SurfaceTexture(0)
        texture.setSurfaceTexture(surface)
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, scanner.width, scanner.height)
        compose.waitUntil(5_000) { scanner.isPreviewActive }
        // Walks from CameraInstance to its CameraManager and then to the open Camera, because the
        // library does not expose that Camera.
        val camera = field(field(scanner.cameraInstance, CameraInstance::class.java, "cameraManager"),
            CameraManager::class.java, "camera") as Camera

        // One NV21 preview frame: white, with the QR code drawn into the Y plane's framing rect.
        val size = scanner.previewSize
        val rect = scanner.previewFramingRect
        // The code is drawn as a square whose side is the framing rect's shorter side, so it fits
        // inside the rect.
        val side = minOf(rect.width(), rect.height())
        val qr = QRCodeWriter().encode("QRCO-DE12-3456-7890", BarcodeFormat.QR_CODE, side, side)
        // NV21 holds a full-size Y plane followed by a half-size interleaved chroma plane,
        // width*height*3/2 bytes in all (640x480 gives 460800); -1 is 0xFF, so every byte starts
        // white.
        val frame = ByteArray(size.width * size.height * 3 / 2) { -1 }
        for (y in 0 until side) for (x in 0 until side) {
            // Each dark module becomes luminance 0 at row top+y and column left+x of the Y plane,
            // whose row stride is size.width.
            if (qr[x, y]) frame[(rect.top + y) * size.width + rect.left + x] = 0
        }
        // The decoder asks the camera for a frame on its own thread: offer it until one is taken.
        compose.waitUntil(15_000) {
            // The same frame is offered on every poll; the wait ends once activation has navigated
            // to main.
            shadowOf(camera).invokePreviewCallback(frame)
            compose.onAllNodesWithText("Connect").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
