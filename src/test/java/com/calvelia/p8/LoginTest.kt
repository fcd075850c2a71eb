/*
 * Drives each login route of MainActivity under Robolectric (pasted token or link, QR image, typed
 * broker settings, camera frame) and each error the redeem stub can return. @Before starts a new
 * stub process for every test, so one-shot tokens redeemed in one test work again in the next.
 * Every success is checked by assertLoggedIn, and tests that log in twice call logout in between.
 */
package com.calvelia.p8

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.calvelia.p8.data.BrokerConfig
import com.calvelia.p8.data.CredStore
import com.calvelia.p8.mqtt.MqttService
import com.calvelia.p8.ui.AppViewModel
import com.calvelia.p8.ui.scanAnalyzer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The login routes from the login screen, against stubs/RedeemStub.java. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Only passed to the stub and stored in the config; the checks look at the stored settings and
     * the started service, not at a broker on this port.
     */
    private val mqttPort = freePort()
    private lateinit var stub: Process
    private lateinit var base: String
    private val model get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    private val issued = BrokerConfig("localhost", mqttPort, "alice", "s3cret")

    @Before fun startStub() {
        // FRESH and LINKED live 600 s; EXPIRED gets 0 s, so its expiry equals the stub's start and
        // any later request gets 410.
        val (p, b) = startRedeemStub(mqttPort, "alice", "s3cret", "$FRESH:600", "$LINKED:600", "$EXPIRED:0")
        stub = p; base = b
        System.setProperty("p8.base", base)
    }

    @After fun stopStub() { stub.destroy() }

    private fun paste(text: String) {
        // Replacement rather than input, so a second paste in one test does not append to the
        // earlier text.
        rule.onNodeWithText("二维码内容或链接").performTextReplacement(text)
        rule.onNodeWithText("用粘贴的内容登录").performClick()
    }

    private fun pickImage(file: File) {
        rule.onNodeWithText("从图片识别").performClick()
        rule.runOnIdle {
            val activity = shadowOf(rule.activity)
            // No picker really opens: Robolectric records the request, and the result is handed
            // back with the PNG's file Uri.
            val request = activity.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun assertLoggedIn(config: BrokerConfig = issued) {
        // Login goes through an HTTP call to the stub, so this polls for up to 30 s.
        rule.waitUntil(30_000) { model.loggedIn.value }
        assertEquals(config, CredStore.config)
        assertEquals(MqttService::class.java.name, shadowOf(rule.activity.application).nextStartedService.component!!.className)
        rule.onNodeWithText("扫码登录").assertDoesNotExist()
    }

    private fun logout() {
        rule.runOnIdle { model.logout(rule.activity) }
        rule.onNodeWithText("扫码登录").assertExists()
    }

    @Test fun pastedTokenOrLinkLogsIn() {
        paste(FRESH)
        assertLoggedIn()
        logout()
        paste("$base/login?t=$LINKED&from=mail")
        assertLoggedIn()
    }

    @Test fun qrImageLogsIn() {
        pickImage(qrPng("$base/login?t=$FRESH", File("target/qr-login.png")))
        assertLoggedIn()
    }

    @Test fun typedSettingsAreCheckedThenLogIn() {
        rule.onNodeWithText("服务器地址").performTextInput("localhost")
        rule.onNodeWithText("用户名").performTextInput("bob")
        rule.onNodeWithText("连接").performScrollTo().performClick()
        rule.onNodeWithText("请填写服务器地址、端口、用户名和密码").assertExists()
        rule.onNodeWithText("密码").performTextInput("pw")
        // The port field is found by its shown value 8883; 88a3 is not a number, so the next click
        // fails on the port check and stays logged out.
        rule.onNodeWithText("8883").performTextReplacement("88a3")
        rule.onNodeWithText("连接").performScrollTo().performClick()
        rule.onNodeWithText("端口必须是 1–65535 之间的数字").assertExists()
        assertFalse(model.loggedIn.value)
        rule.onNodeWithText("88a3").performTextReplacement("$mqttPort")
        rule.onNodeWithText("连接").performScrollTo().performClick()
        assertLoggedIn(BrokerConfig("localhost", mqttPort, "bob", "pw"))
    }

    /**
     * Permission is granted first so the scan screen tries the camera; Robolectric has none, which
     * yields the error text checked below.
     */
    @Test fun cameraRouteLeavesByCancelBackOrWebAndLogsInFromFrames() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("扫码登录").performClick()
        // no camera here: the screen says so and keeps its buttons
        rule.waitForText("无法打开相机", substring = true)
        rule.onNodeWithText("从相册选图").assertExists()
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("扫码登录").performClick()
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("扫码登录").performClick()
        rule.onNodeWithText("打开网站").performClick()
        val browser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(base), browser.action to browser.data)
        rule.onNodeWithText("扫码登录").performClick()
        // The scan screen exposes its frame analyzer in scanAnalyzer; feeding it a synthetic YUV
        // frame stands in for the camera.
        rule.runOnIdle { scanAnalyzer!! }.analyze(QrFrame("$base/login?t=$FRESH"))
        assertLoggedIn()
    }

    /**
     * Order matters: FRESH must be redeemed once before the 409 case, and p8.base is broken last
     * because every later paste would hit the dead port.
     */
    @Test fun errorsShowTheirMessageAndLeadBack() {
        fun expect(message: String, button: String) {
            rule.waitForText(message, substring = true)
            rule.onNodeWithText("登录失败").assertExists()
            rule.onNodeWithText(button).performClick()
            rule.onNodeWithText("扫码登录").assertExists()
        }
        paste("这不是登录二维码")
        expect("无法识别二维码内容", "返回")
        paste("unknownToken000000")
        expect("二维码无效或已被清理", "重试")
        paste(EXPIRED)
        expect("二维码已过期", "返回")
        paste(FRESH)
        assertLoggedIn()
        logout()
        paste(FRESH)
        expect("该二维码已被使用过", "重试")
        pickImage(qrPng(null, File("target/qr-blank.png")))
        expect("这张图里没有识别到二维码", "返回")
        // A free port with nothing listening, so the redeem request fails to connect.
        System.setProperty("p8.base", "http://localhost:${freePort()}")
        paste(LINKED)
        expect("网络错误", "返回")
    }

    private companion object {
        const val FRESH = "freshToken_0000001"
        const val LINKED = "linkedToken-000002"
        const val EXPIRED = "expiredToken000003"
    }
}
