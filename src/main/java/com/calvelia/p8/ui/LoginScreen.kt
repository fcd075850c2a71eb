package com.calvelia.p8.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The logged-out screen: the mark, a field for the QR code's text or link, the camera and
 * QR-image routes, and typed broker settings. The form checks its fields (none empty, port a
 * number from 1 to 65535) before [onManualLogin], since AppViewModel.login checks nothing.
 */
@Composable
fun LoginScreen(
    onScan: () -> Unit,
    onQrImage: () -> Unit,
    onQrPayload: (String) -> Unit,
    onManualLogin: (host: String, port: Int, user: String, pass: String) -> Unit,
) {
    var payload by rememberSaveable { mutableStateOf("") }
    var host by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("8883") }
    var user by rememberSaveable { mutableStateOf("") }
    var pass by rememberSaveable { mutableStateOf("") }
    var formError by rememberSaveable { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Orbit8Mark(Modifier.size(120.dp))
        Text("P8", color = MaterialTheme.colorScheme.onSurface, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        Text("扫描邮件里的登录二维码，或粘贴它的内容或链接", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        OutlinedTextField(
            payload, { payload = it }, Modifier.fillMaxWidth(),
            label = { Text("二维码内容或链接") }, singleLine = true
        )
        Button(onClick = { onQrPayload(payload.trim()) }, enabled = payload.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
            Text("用粘贴的内容登录")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = onScan, modifier = Modifier.weight(1f)) { Text("扫码登录") }
            OutlinedButton(onClick = onQrImage, modifier = Modifier.weight(1f)) { Text("从图片识别") }
        }

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text("或手动填写连接参数", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        OutlinedTextField(host, { host = it }, Modifier.fillMaxWidth(), label = { Text("服务器地址") }, singleLine = true)
        OutlinedTextField(
            port, { port = it }, Modifier.fillMaxWidth(), label = { Text("端口") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("用户名") }, singleLine = true)
        OutlinedTextField(
            pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        formError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
        Button(
            onClick = {
                val p = port.trim().toIntOrNull()
                formError = when {
                    host.isBlank() || port.isBlank() || user.isBlank() || pass.isEmpty() -> "请填写服务器地址、端口、用户名和密码"
                    p == null || p !in 1..65535 -> "端口必须是 1–65535 之间的数字"
                    else -> null
                }
                if (p != null && formError == null) onManualLogin(host, p, user, pass)
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("连接") }
    }
}
