package com.calvelia.p8

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.calvelia.p8.data.BrokerConfig
import com.calvelia.p8.data.CredStore
import com.calvelia.p8.mqtt.ConnState
import com.calvelia.p8.mqtt.MqttManager
import com.calvelia.p8.mqtt.MqttService
import com.calvelia.p8.ui.AppViewModel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs after login, against mosquitto over TLS on this machine (tools/broker.sh). */
@RunWith(RobolectricTestRunner::class)
class ConnectedTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val model get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    private val good get() = BrokerConfig("localhost", port, "alice", "s3cret")

    companion object {
        private lateinit var broker: Process
        private var port = 0

        @BeforeClass @JvmStatic fun startTheBroker() { startBroker("alice", "s3cret").let { broker = it.first; port = it.second } }

        @AfterClass @JvmStatic fun stopTheBroker() { broker.destroy() }
    }

    @After fun disconnect() {
        MqttManager.disconnect()
        waitMain { MqttManager.state.value == ConnState.Disconnected }
    }

    /** Idles the main looper until [done] (state flows and the service's collector run there). */
    private fun waitMain(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun typedLogin(pass: String) {
        rule.onNodeWithText("服务器地址").performTextInput("localhost")
        rule.onNodeWithText("8883").performTextReplacement("$port")
        rule.onNodeWithText("用户名").performTextInput("alice")
        rule.onNodeWithText("密码").performTextInput(pass)
        rule.onNodeWithText("连接").performScrollTo().performClick()
    }

    private fun send(text: String) {
        rule.onNodeWithText("输入任务…").performTextInput(text)
        rule.onNodeWithText("发送").performClick()
    }

    /** Another client of the broker, recording what the app publishes under up/alice. */
    private fun peer(up: LinkedBlockingQueue<Pair<String, String>>) =
        MqttClient("ssl://localhost:$port", "peer-${System.nanoTime()}", MemoryPersistence()).apply {
            connect(MqttConnectOptions().apply { userName = "alice"; password = "s3cret".toCharArray() })
            subscribe("p8/v1/up/alice/#") { topic, msg -> up.add(topic to String(msg.payload)) }
        }

    private fun LinkedBlockingQueue<Pair<String, String>>.next(topic: String) =
        generateSequence { poll(30, TimeUnit.SECONDS) ?: error("nothing on $topic") }.first { it.first == topic }.second

    private fun String.payload(key: String) = Json.parseToJsonElement(this).jsonObject["payload"]!!.jsonObject[key]!!.jsonPrimitive.content

    @Test fun chatsThroughTheBroker() {
        val up = LinkedBlockingQueue<Pair<String, String>>()
        val peer = peer(up)
        typedLogin("s3cret")
        rule.waitForText("已连接")
        assertEquals("online", up.next("p8/v1/up/alice/presence").payload("state"))

        // the same envelope id twice is shown once; the answer's pipe table becomes cells
        val table = JsonPrimitive("天气如下：\n\n| 城市 | 温度 |\n|---|---|\n| 上海 | 21 |")
        val answer = """{"v":1,"id":"dup-1","ts":1,"type":"task.result","from":"sys","to":"user:alice","payload":{"text":$table}}"""
        repeat(2) { peer.publish("p8/v1/dn/alice/chat", answer.toByteArray(), 1, false) }
        peer.publish("p8/v1/dn/alice/chat", """{"id":"next-2","type":"msg.text","payload":{"text":"还有别的吗"}}""".toByteArray(), 1, false)
        rule.waitForText("还有别的吗")
        rule.onNodeWithText("上海").assertExists()
        assertEquals(1, model.lines.value.count { it.text.contains("dup-1") })

        send("查一下天气")
        assertEquals("查一下天气", up.next("p8/v1/up/alice/cmd").payload("intent"))
        rule.waitForText("查一下天气")

        // the whole log shows each frame's direction and topic
        rule.onNode(isToggleable()).performClick()
        rule.waitForText("OUT p8/v1/up/alice/cmd", substring = true)
        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("OUT p8/v1/up/alice/cmd", substring = true).assertDoesNotExist()

        rule.onNodeWithText("重连").performClick()
        assertEquals("online", up.next("p8/v1/up/alice/presence").payload("state"))

        rule.onNodeWithText("退出登录").performClick()
        rule.onNodeWithText("扫码登录").assertExists()
        assertEquals("offline", up.next("p8/v1/up/alice/presence").payload("state"))
        waitMain { MqttManager.state.value == ConnState.Disconnected }
        peer.disconnect()
    }

    @Test fun wrongPasswordFailsAndSendingIsRefused() {
        typedLogin("wrong")
        rule.waitForText("连接失败", substring = true)
        assertTrue(MqttManager.state.value is ConnState.Failed)
        rule.onNode(isToggleable()).performClick()
        send("你好")
        rule.waitForText("未连接，发送失败")
    }

    @Test fun serviceNotificationFollowsTheState() {
        CredStore.config = good
        val service = Robolectric.buildService(MqttService::class.java).create().get()
        val manager = service.getSystemService(NotificationManager::class.java)!!
        fun text() = shadowOf(manager).getNotification(1001)?.extras?.getString(Notification.EXTRA_TEXT)
        waitMain { text() == "已连接 · alice" }
        val n = shadowOf(manager).getNotification(1001)
        assertEquals("p8_foreground" to R.drawable.ic_stat_p8, n.channelId to n.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        MqttManager.connect(good.copy(password = "wrong"))
        waitMain { text()?.startsWith("连接失败：") == true }
    }

    @Test fun bootStartsTheServiceOnlyWithAConfigAndAutoStart() {
        val app = rule.activity.application
        fun starts(action: String): Boolean {
            shadowOf(app).clearStartedServices()
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService?.component?.className == MqttService::class.java.name
        }
        assertFalse(starts(Intent.ACTION_BOOT_COMPLETED))
        CredStore.config = good
        CredStore.autoStart = false
        assertFalse(starts(Intent.ACTION_BOOT_COMPLETED))
        CredStore.autoStart = true
        assertTrue(starts(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(starts(Intent.ACTION_MY_PACKAGE_REPLACED))
    }
}
