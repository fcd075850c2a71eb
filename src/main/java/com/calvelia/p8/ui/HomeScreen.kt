package com.calvelia.p8.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calvelia.p8.mqtt.ConnState
import com.calvelia.p8.mqtt.LogLine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The logged-in screen: connection state, the frame log (or, chat-only, the conversation with
 * answers drawn as markdown), reconnect, clear, log out, and a field that sends a task.
 */
@Composable
fun HomeScreen(model: AppViewModel) {
    val context = LocalContext.current
    val state by model.connState.collectAsStateWithLifecycle()
    val lines by model.lines.collectAsStateWithLifecycle()
    val chatOnly by model.chatOnly.collectAsStateWithLifecycle()
    var draft by rememberSaveable { mutableStateOf("") }
    val shown = if (chatOnly) lines.filter { it.isChat } else lines
    val list = rememberLazyListState()
    LaunchedEffect(shown.size) { if (shown.isNotEmpty()) list.scrollToItem(shown.lastIndex) }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stateText(state), Modifier.weight(1f),
                color = if (state is ConnState.Failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
            Text("仅对话", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Switch(chatOnly, { model.toggleChatOnly() }, Modifier.padding(start = 6.dp))
        }
        Row {
            TextButton(onClick = { model.reconnectNow() }) { Text("重连") }
            TextButton(onClick = { model.clearLog() }) { Text("清空") }
            TextButton(onClick = { model.logout(context) }) { Text("退出登录") }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(shown) { line -> if (chatOnly) ChatLine(line) else FrameLine(line) }
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), placeholder = { Text("输入任务…") })
            Button(
                onClick = { model.send(draft); draft = "" }, enabled = draft.isNotBlank(),
                modifier = Modifier.padding(start = 8.dp)
            ) { Text("发送") }
        }
    }
}

private fun stateText(s: ConnState): String = when (s) {
    ConnState.Idle -> "空闲"
    ConnState.Connecting -> "正在连接…"
    is ConnState.Connected -> "已连接"
    is ConnState.Reconnecting -> "重连中：${s.reason}"
    is ConnState.Failed -> "连接失败：${s.reason}"
    ConnState.Disconnected -> "已断开"
}

/** One frame: time, direction and topic, then its summary (or the raw text when it has none). */
@Composable
private fun FrameLine(line: LogLine) {
    val time = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date(line.ts))
    Column {
        Text(
            "$time ${line.dir} ${line.topic}",
            color = if (line.dir == "ERR") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp, fontFamily = FontFamily.Monospace
        )
        Text(line.summary.ifBlank { line.text }, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
    }
}

/** One chat message: what was sent on the right, answers on the left as markdown. */
@Composable
private fun ChatLine(line: LogLine) {
    val mine = line.dir == "OUT"
    val text = line.summary.ifBlank { line.text }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        val bubble = Modifier.widthIn(max = 560.dp)
            .background(
                if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(10.dp)
            ).padding(horizontal = 12.dp, vertical = 8.dp)
        if (mine) {
            Text(text, bubble, color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = 14.sp)
        } else {
            MarkdownDocument(text, bubble, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
