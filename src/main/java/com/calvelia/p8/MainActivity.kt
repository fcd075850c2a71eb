/*
 * Hosts the app's Compose UI and chooses what to show from the shared AppViewModel. MainActivity
 * watches the model's loggedIn flow and swaps between HomeScreen and AppEntry. AppEntry combines a
 * local scanning flag with the model's scanState and imageScan flows, then shows one of four views
 * in a fixed order: camera scan, progress, error or the login form. Camera results and pasted
 * payloads go to scanLogin, manual fields go to login, and a picked image goes to decodeImage.
 * resetAll clears both scan states so a stale Working or Error doesn't hijack the view.
 */
package com.calvelia.p8

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calvelia.p8.ui.AppViewModel
import com.calvelia.p8.ui.HomeScreen
import com.calvelia.p8.ui.ImageScanState
import com.calvelia.p8.ui.LoginScreen
import com.calvelia.p8.ui.ScanScreen
import com.calvelia.p8.ui.ScanState
import androidx.compose.runtime.LaunchedEffect
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.lifecycle.viewmodel.compose.viewModel

/** The launcher activity: the login flow ([AppEntry]) while logged out, else [HomeScreen]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    // viewModel() here resolves against the activity's ViewModelStore, so the same
                    // model outlives recomposition and configuration changes.
                    val model: AppViewModel = viewModel()
                    val loggedIn by model.loggedIn.collectAsStateWithLifecycle()
                    // AppEntry leaves composition as soon as loggedIn turns true, which also
                    // discards its remembered scanning flag.
                    if (loggedIn) HomeScreen(model) else AppEntry(model)
                }
            }
        }
    }
}

@Composable
private fun AppEntry(model: AppViewModel) {
    val context = LocalContext.current
    val scan by model.scanState.collectAsStateWithLifecycle()
    val imgScan by model.imageScan.collectAsStateWithLifecycle()
    // Plain remember keeps this only across recompositions; a configuration change resets it to
    // false and closes the camera view.
    var scanning by remember { mutableStateOf(false) }

    // GetContent hands back null when the user backs out of the picker; in that case the image
    // scan state is reset.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) model.decodeImage(context, uri) else model.resetImageScan()
    }

    // Either flow can be holding Working or Error, and each one alone can force the busy or error
    // branch, so both are cleared together.
    fun resetAll() { model.resetScan(); model.resetImageScan() }

    // Busy covers a running login as well as a running image decode; either one shows the progress
    // view.
    val busy = scan is ScanState.Working || imgScan is ImageScanState.Working
    // If both flows hold an error, the login error's message is the one shown.
    val error = (scan as? ScanState.Error)?.message ?: (imgScan as? ImageScanState.Error)?.message
    // The scanning branch is checked first, so without this the error page would stay hidden
    // behind the camera.
    LaunchedEffect(error) { if (error != null) scanning = false }   // leave the camera to show the error

    when {
        // The busy guard in onResult drops further camera results while a login is already
        // running, so repeated frames of one QR code start only one attempt.
        scanning -> {
            // Back during scan aborts the scan instead of exiting the app.
            BackHandler { scanning = false; resetAll() }
            ScanScreen(
                onResult = { if (!busy) model.scanLogin(context, it) },
                onCancel = { scanning = false; resetAll() },
                onOpenWeb = { scanning = false; resetAll() },
                onPickImage = { imagePicker.launch("image/*") }
            )
        }
        // This branch comes before the error branch, so a new attempt that is running hides an old
        // error.
        busy -> Column(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(18.dp))
            // The message follows the image decode while that is running; every other busy case
            // reads as logging in.
            Text(
                if (imgScan is ImageScanState.Working) "正在识别图片中的二维码…" else "正在登录…",
                color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp
            )
        }
        // Only reached when not scanning and not busy, with a message taken from either flow.
        error != null -> Column(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("登录失败", color = MaterialTheme.colorScheme.error, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            Text(error, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, lineHeight = 21.sp)
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = { resetAll() }, shape = RoundedCornerShape(10.dp),
                modifier = Modifier.fillMaxWidth(0.55f)
            ) { Text("返回") }
            Spacer(Modifier.height(6.dp))
            // "Retry" does the same thing as the back button: it only runs resetAll and starts no
            // new attempt.
            TextButton(onClick = { resetAll() }) { Text("重试") }
        }
        else -> LoginScreen(
            onScan = { resetAll(); scanning = true },
            onQrImage = { resetAll(); imagePicker.launch("image/*") },
            onQrPayload = { model.scanLogin(context, it) },
            onManualLogin = { host, port, user, pass ->
                resetAll(); model.login(context, host, port, user, pass)
            }
        )
    }
}
