/*
 * Checks which screen MainActivity opens on: the login screen with nothing stored, or the
 * logged-in screen when CredStore already holds a BrokerConfig.
 */
package com.calvelia.p8

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.calvelia.p8.data.BrokerConfig
import com.calvelia.p8.data.CredStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * An empty rule, because each test launches the activity itself after any CredStore setup.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun opensOnTheLoginScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        for (text in listOf("二维码内容或链接", "扫码登录", "从图片识别", "服务器地址", "连接")) {
            rule.onNodeWithText(text).assertExists()
        }
    }

    @Test fun aStoredConfigOpensTheLoggedInScreen() {
        // Set before launch, so the activity finds a config at start.
        CredStore.config = BrokerConfig("localhost", 8883, "alice", "s3cret")
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("退出登录").assertExists()
        rule.onNodeWithText("输入任务…").assertExists()
    }
}
