package com.calvelia.p8

import android.Manifest
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun opensOnTheLoginScreen() {
        for (text in listOf("二维码内容或链接", "扫码登录", "从图片识别", "服务器地址", "连接")) {
            rule.onNodeWithText(text).assertExists()
        }
    }

    @Test fun scanScreenOpensWithoutACamera() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("扫码登录").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("无法打开相机", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("取消").assertExists()
        rule.onNodeWithText("打开网站").assertExists()
        rule.onNodeWithText("从相册选图").assertExists()
    }
}
