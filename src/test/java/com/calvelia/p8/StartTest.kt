package com.calvelia.p8

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun opensOnTheLoginScreen() {
        for (text in listOf("二维码内容或链接", "扫码登录", "从图片识别", "服务器地址", "连接")) {
            rule.onNodeWithText(text).assertExists()
        }
    }
}
