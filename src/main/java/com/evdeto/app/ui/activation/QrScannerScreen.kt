/*
 * Embeds a zxing BarcodeView that decodes only QR codes. Camera permission is read once and, if it
 * is missing, requested a single time when the screen first composes; the preview is created only
 * after permission is granted. A DisposableEffect ties the decode callback, resume and pause to
 * the view's time in composition, so the camera runs only while the scanner is shown. The Back
 * button and system back both call onBack.
 */
package com.evdeto.app.ui.activation

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

/** A camera preview that hands on the first QR code it decodes; a refused camera goes back. */
@Composable
fun QrScannerScreen(onCodeScanned: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // The starting value comes from the current permission check; after that, only the launcher's
    // answer changes it.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) granted = true else onBack()
    }
    // Keyed on Unit, so the request runs once when the screen enters composition and not after
    // later recompositions.
    LaunchedEffect(Unit) { if (!granted) permission.launch(Manifest.permission.CAMERA) }
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize()) {
        if (granted) {
            // remember keeps one BarcodeView for the life of this composable, so recomposing never
            // creates a second camera view.
            val barcodeView = remember {
                BarcodeView(context).apply {
                    decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
                }
            }
            DisposableEffect(barcodeView) {
                // decodeSingle stops decoding after its first result, so onCodeScanned is called
                // once for each time the effect starts.
                barcodeView.decodeSingle { onCodeScanned(it.text) }
                barcodeView.resume()
                // pause releases the camera when the effect leaves, for example after navigating
                // away on a scan or on Back.
                onDispose { barcodeView.pause() }
            }
            // The factory returns the remembered view, so AndroidView embeds that same instance on
            // every composition.
            AndroidView({ barcodeView }, Modifier.fillMaxSize())
        }
        Button(onClick = onBack, modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp)) {
            Text("Back")
        }
    }
}
