/*
 * Robolectric UI tests that drive MainActivity through the Compose test rule, finding nodes by
 * visible text and by the test tags set in Pages. Local-mode tests run against the in-app demo
 * rules. Remote tests start BackendStub on a free loopback port and point the app at it. restart
 * relaunches the activity on the same storage to prove what is persisted. The idle and waitFor
 * helpers wait for asynchronous work, and stop tears down the stub, the relaunched scenario and
 * the factory singleton after each test.
 */
package com.dorbevo.demo

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Launches MainActivity before each test; rule.activity then gives access to the view model.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit makes a new test instance per test, so each test gets its own stub, which listens only
     * after start.
     */
    private val stub = BackendStub()

    @After fun stop() {
        stub.stop()
        relaunched?.close()
        // Robolectric runs all tests in one process: the view-model factory must not keep this test's Application.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun type(tag: String, text: String) = rule.onNodeWithTag(tag).performTextInput(text)
    /**
     * shown returns a Boolean instead of failing, which suits waitUntil and the negative checks.
     * Both shown and see match substrings.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun see(text: String) = rule.onAllNodesWithText(text, substring = true).onFirst().assertExists()
    /**
     * waitUntil throws if the text has not appeared within 5 seconds.
     */
    private fun waitFor(text: String) = rule.waitUntil(5000) { shown(text) }
    /**
     * Reads the busy flag from the view model rather than the screen.
     */
    private fun idle() = rule.waitUntil(5000) { !rule.activity.vm.state.value.busy }

    private fun check(vararg i: Int) = i.forEach { rule.onNodeWithTag("check$it").performClick() }

    private var relaunched: ActivityScenario<MainActivity>? = null

    /** Closes the app and starts a new MainActivity on the same storage, as a user would; returns its view model. */
    private fun restart(): DorbeVoViewModel {
        (relaunched ?: rule.activityRule.scenario).close()
        // onActivity runs its block before returning, so vm is assigned by the time it is
        // returned.
        lateinit var vm: DorbeVoViewModel
        // The scenario is kept so the next restart, or stop, closes it.
        relaunched = ActivityScenario.launch(MainActivity::class.java).onActivity { vm = it.vm }
        return vm
    }

    @Test fun startsOnFeedAndNavigates() {
        rule.onNodeWithTag("card-pen-a").assertIsDisplayed()
        click("设置")
        see("当前后端：本地演示")
        val res = rule.activity.resources
        // These assertions only prove that the named resources exist in this package.
        assertEquals("com.dorbevo.demo:drawable/app_icon", res.getResourceName(R.drawable.app_icon))
        assertEquals("com.dorbevo.demo:drawable/dorbevo_atlas", res.getResourceName(R.drawable.dorbevo_atlas))
        assertEquals("com.dorbevo.demo:style/AppTheme", res.getResourceName(R.style.AppTheme))
        assertEquals("com.dorbevo.demo:xml/data_extraction_rules", res.getResourceName(R.xml.data_extraction_rules))
        assertEquals("com.dorbevo.demo:xml/debug_network_security", res.getResourceName(R.xml.debug_network_security))
    }

    @Test fun searchOpensShoppingReply() {
        type("search", "我想买数据线，预算100元，耐用")
        click("搜索")
        see("筛出了 2 款")
        rule.onNodeWithTag("card-cable-b").assertExists()
        rule.onNodeWithTag("card-cable-a").assertExists()
    }

    @Test fun asksAboutProduct() {
        // Every card has a 问问这款 button, so the matcher narrows it to the one inside the lamp-a
        // card.
        rule.onNode(hasText("问问这款") and hasAnyAncestor(hasTestTag("card-lamp-a"))).performClick()
        see("我：我想买阅读灯，预算89元")
        rule.onNodeWithTag("card-lamp-a").assertExists()
    }

    @Test fun localShoppingOverSeveralTurns() {
        click("导购")
        type("shopDraft", "我想买一支笔")
        click("发送")
        see("预算大概多少")
        // A negative budget is rejected with the range message. The next click uses a suggestion
        // chip's text as the answer.
        type("shopDraft", "预算-5元")
        click("发送")
        see("预算请填写 0 到 10000 元之间的金额。")
        click("预算30元")
        see("记下了，预算 30 元")
        click("顺滑一些")
        rule.onNodeWithTag("card-pen-a").assertExists()
        rule.onNodeWithTag("card-pen-b").assertExists()
    }

    @Test fun historyOpensAndDeletes() {
        click("导购")
        type("shopDraft", "我想买书架")
        click("发送")
        click("新对话")
        type("shopDraft", "我想买台灯")
        click("发送")
        click("我想买书架")
        see("我：我想买书架")
        // History is listed newest first, so the first 删除 removes the 台灯 conversation while the
        // open 书架 one stays.
        rule.onAllNodesWithText("删除").onFirst().performClick()
        assertTrue(!shown("我想买台灯"))
        see("我：我想买书架")
    }

    @Test fun tutorStepsToTheEnd() {
        click("教学")
        // Completing is refused until both checks of the step are ticked.
        click("完成这一步")
        see("请先完成本步两项核对。")
        check(0, 1)
        click("完成这一步")
        see("第 2/4 步")
        type("tutorDraft", "没有照片怎么办")
        click("提问")
        see("暂不上传或识别照片")
        click("卡住了")
        see("拆小一点")
        click("上一步")
        see("第 1/4 步")
        // From step 1, four completions pass steps 1 to 4 and reach the finished message.
        repeat(4) { check(0, 1); click("完成这一步") }
        see("四步演示已完成")
        click("重新开始")
        see("第 1/4 步")
        assertEquals(welcome, rule.activity.vm.state.value.messages)
    }

    @Test fun favouriteAndCategoryFilter() {
        rule.onNodeWithTag("fav-pen-a").performClick()
        see("★ 已收藏")
        click("阅读灯")
        rule.onNodeWithTag("card-lamp-a").assertExists()
        rule.onNodeWithTag("card-pen-a").assertDoesNotExist()
    }

    @Test fun preferencesReorderFeed() {
        click("设置")
        click("书架")
        click("商品")
        // Compares the cards' vertical positions in the root to check the order.
        val top = { tag: String -> rule.onNodeWithTag(tag).getUnclippedBoundsInRoot().top }
        assertTrue(top("card-shelf-a") < top("card-pen-a"))
    }

    @Test fun invalidAddressShowsDismissableError() {
        click("设置")
        rule.onNodeWithTag("address").performTextReplacement("http://example.com")
        click("测试连接")
        see("远程地址请使用 HTTPS")
        click("知道了")
        assertTrue(!shown("远程地址请使用 HTTPS"))
    }

    @Test fun restartBringsBackWhatWasSaved() {
        click("设置")
        click("书架")
        // Only the address is saved; the remote switch is never touched, so the rest of this test
        // runs locally.
        rule.onNodeWithTag("address").performTextReplacement("http://127.0.0.1:9")
        click("保存并切换")
        click("导购")
        type("shopDraft", "我想买书架")
        click("发送")
        // This draft is typed but never sent, so drafts must survive the restart too.
        type("shopDraft", "预算")
        click("商品")
        rule.onNodeWithTag("fav-lamp-a").performClick()
        type("search", "台灯")
        click("教学")
        check(0, 1)
        type("tutorDraft", "说明书在哪")
        click("完成这一步")
        click("提问")
        val before = rule.activity.vm.state.value
        var vm = restart()
        click("教学")
        see("第 2/4 步")
        see("我：说明书在哪")
        // After restart the whole state must equal the saved one, except that the page is pinned
        // to the tutor tab and the notice is ignored.
        assertEquals(before.copy(page = 1, notice = vm.state.value.notice), vm.state.value)
        click("重新开始")
        // The reset must itself be saved: after another restart the lesson is back at step 1 with
        // the welcome messages.
        vm = restart()
        click("教学")
        see("第 1/4 步")
        assertEquals(welcome, vm.state.value.messages)
    }

    private fun connect(remote: Boolean, address: String) {
        click("设置")
        // Clicking the switch flips it, so it is clicked only when it differs from the wanted
        // mode.
        if (rule.activity.vm.state.value.remote != remote) rule.onNodeWithTag("remote").performClick()
        rule.onNodeWithTag("address").performTextReplacement(address)
        click("保存并切换")
        idle()
    }

    @Test fun remoteConnectionSyncShoppingAndBackToLocal() {
        // Port 0 picks a free port; the same port is reused at the later start calls so the saved
        // address stays valid.
        val port = stub.start(0)
        val address = "http://127.0.0.1:$port"
        click("教学")
        // This local question must still be there after switching to remote and back, showing the
        // local lesson is kept apart.
        type("tutorDraft", "本地的问题")
        click("提问")
        click("设置")
        rule.onNodeWithTag("address").performTextReplacement(address)
        click("测试连接")
        waitFor("连接成功 · mock")
        connect(true, address)
        see("当前后端：后端演示")
        // With the stub down, sync fails and the error text includes the socket exception's
        // message. Once the stub is back on the same port, sync clears the error.
        stub.stop()
        click("同步")
        waitFor("Connection refused")
        stub.start(port)
        click("同步")
        idle()
        assertEquals(null, rule.activity.vm.state.value.error)
        click("导购")
        type("shopDraft", "我想买阅读灯，预算100元，都可以")
        click("发送")
        idle()
        rule.onNodeWithTag("card-lamp-a").assertExists()
        connect(false, address)
        see("当前后端：本地演示")
        click("教学")
        see("我：本地的问题")
    }

    @Test fun remoteLessonWithRetryAndReset() {
        val port = stub.start(0)
        val address = "http://127.0.0.1:$port"
        connect(true, address)
        click("教学")
        check(0, 1)
        click("完成这一步")
        idle()
        see("第 2/4 步")
        see("我：我完成了这一步。")
        click("上一步")
        idle()
        see("第 1/4 步")
        stub.stop()
        // While the stub is down, this request fails and stays pending; the retry fails too and
        // still leaves it pending.
        click("卡住了")
        idle()
        click("重试上次请求")
        idle()
        assertTrue(rule.activity.vm.state.value.pendingTeaching)
        // Switching backends is refused while a teaching request is still pending.
        connect(true, "http://localhost:$port")
        see("请先处理上次教学请求")
        stub.start(port)
        click("教学")
        click("重试上次请求")
        idle()
        see("拆小一点")
        // Three applied requests (complete, previous, stuck) each add a user line and a reply. The
        // stuck request counts once, because its failed attempts never reached the stub.
        assertEquals(6, rule.activity.vm.state.value.messages.size)
        // The session id comes from the "dorbevo_demo" preferences. The direct GET afterwards
        // expects 404, which shows that reset deleted the remote session.
        val session = rule.activity.getSharedPreferences("dorbevo_demo", Context.MODE_PRIVATE).getString("session", "")
        click("重新开始")
        idle()
        see("第 1/4 步")
        val gone = URL("$address/v1/sessions/$session").openConnection() as HttpURLConnection
        assertEquals(404, gone.responseCode)
    }
}
