/*
 * Draws the four pages as composables that only read AppState and report every edit or tap through
 * UiActions. The one exception is the settings page, which holds unsaved local copies of the
 * remote switch and address. Feed and shop share ProductCard, which crops each picture out of one
 * atlas bitmap. Tutor and shop share Chat, a message list anchored at the bottom. The page
 * functions extend ColumnScope so their lists can take the remaining height with weight(1f).
 */
package com.dorbevo.demo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * The ids must match Product.category. "all" means no filter: FeedPage tests for it by name, and
 * SettingsPage drops it with drop(1), so it can never be a preference.
 */
private val categories = listOf("all" to "全部", "pen" to "笔", "cable" to "数据线", "lamp" to "阅读灯", "shelf" to "书架")

@Composable
fun ColumnScope.FeedPage(state: AppState, actions: UiActions) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The first draft argument ("search", "tutor", "shop") tells the view model which of the
        // three drafts the text belongs to.
        OutlinedTextField(state.searchDraft, { actions.draft("search", it) }, Modifier.weight(1f).testTag("search"),
            placeholder = { Text("想买什么？") })
        Button(actions.search) { Text("搜索") }
    }
    FlowRow {
        categories.forEach { (id, label) -> FilterChip(state.feedCategory == id, { actions.category(id) }, { Text(label) }) }
    }
    // sortedBy on a Boolean puts false, meaning preferred, first, and the sort is stable, so each
    // group keeps the featured order. With shelf preferred, shelf-a rises above pen-a, which
    // preferencesReorderFeed checks.
    val shown = DemoData.featured.filter { state.feedCategory == "all" || it.category == state.feedCategory }
        .sortedBy { it.category !in state.preferredCategories }
    LazyColumn(Modifier.weight(1f)) { items(shown) { ProductCard(it, state, actions) } }
}

/** The product's picture is its tile of the 4 x 2 atlas. */
@Composable
fun ProductCard(p: Product, state: AppState, actions: UiActions) {
    val atlas = ImageBitmap.imageResource(R.drawable.dorbevo_atlas)
    // The atlas is 4 tiles wide and 2 high; integer division drops any leftover pixels at the
    // edges.
    val w = atlas.width / 4
    val h = atlas.height / 2
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("card-${p.id}")) {
        Row(Modifier.padding(8.dp)) {
            // Tiles are numbered row by row. For example, tile 5 gives column 5 % 4 = 1 and row 5
            // / 4 = 1, so the crop starts at (w, h). Only tiles 0 to 7 fall inside the bitmap.
            Image(BitmapPainter(atlas, IntOffset(p.tile % 4 * w, p.tile / 4 * h), IntSize(w, h)), p.displayName, Modifier.size(48.dp))
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text("${p.displayName} · ¥${p.price}", style = MaterialTheme.typography.titleSmall)
                Text(p.note)
                Text(p.tradeoff, style = MaterialTheme.typography.bodySmall)
                Row {
                    TextButton({ actions.favorite(p.id) }, Modifier.testTag("fav-${p.id}")) {
                        // The label only reflects whether the id is in state.favorites; the view
                        // model decides what a tap changes.
                        Text(if (p.id in state.favorites) "★ 已收藏" else "☆ 收藏")
                    }
                    TextButton({ actions.askProduct(p) }) { Text("问问这款") }
                }
            }
        }
    }
}

@Composable
fun ColumnScope.TutorPage(state: AppState, actions: UiActions) {
    // state.step indexes DemoData.steps directly, so it must stay in range. StateCodec clamps a
    // stored 9 to 3, as RulesTest shows, and the header assumes 4 steps.
    val step = DemoData.steps[state.step]
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("第 ${state.step + 1}/4 步 · ${step.title}", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        TextButton(actions.reset) { Text("重新开始") }
    }
    Text(step.body)
    step.checks.forEachIndexed { i, label ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The index is the check's position in step.checks, and the box is ticked when that
            // position is in state.checks.
            Checkbox(i in state.checks, { actions.check(i) }, Modifier.testTag("check$i"))
            Text(label)
        }
    }
    // The retry button appears only while a teaching request is still pending.
    if (state.pendingTeaching) Button(actions.retry) { Text("重试上次请求") }
    Chat(state.messages.map { it.user to it.text })
    OutlinedTextField(state.tutorDraft, { actions.draft("tutor", it) }, Modifier.fillMaxWidth().testTag("tutorDraft"))
    FlowRow {
        // Only "ask" sends the typed draft; the three buttons below send empty text and rely on
        // the action name alone.
        Button({ actions.teaching(state.tutorDraft, "ask") }) { Text("提问") }
        listOf("stuck" to "卡住了", "previous" to "上一步", "complete" to "完成这一步").forEach { (action, label) ->
            OutlinedButton({ actions.teaching("", action) }) { Text(label) }
        }
    }
}

/** Newest line at the bottom, kept in view. */
@Composable
private fun ColumnScope.Chat(lines: List<Pair<Boolean, String>>, extra: @Composable (Int) -> Unit = {}) {
    // Indices are emitted newest first into a reversed layout, so the last line sits at the bottom
    // and stays in view. extra still gets the original index, so the caller can look up its own
    // list.
    LazyColumn(Modifier.weight(1f), reverseLayout = true) {
        items(lines.indices.reversed().toList()) { i ->
            Text((if (lines[i].first) "我：" else "助手：") + lines[i].second, Modifier.padding(vertical = 4.dp))
            extra(i)
        }
    }
}

@Composable
fun ColumnScope.ShopPage(state: AppState, actions: UiActions) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(state.shop.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        TextButton(actions.newShop) { Text("新对话") }
    }
    // The open conversation always belongs to the view model's current scope.
    Column(Modifier.heightIn(max = 120.dp).verticalScroll(rememberScrollState())) {
        // Only conversations of the current scope are listed, in reverse of the order in history,
        // so the newest comes first.
        state.history.filter { it.scope == state.shop.scope }.asReversed().forEach { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ actions.openHistory(c.id) }, Modifier.weight(1f)) { Text(c.title) }
                TextButton({ actions.deleteHistory(c.id) }) { Text("删除") }
            }
        }
    }
    val messages = state.shop.messages
    // i indexes the same messages list that produced the lines, so each message's product cards
    // appear directly under its text.
    Chat(messages.map { it.user to it.text }) { i -> messages[i].items.forEach { ProductCard(it, state, actions) } }
    // Tapping a suggestion sends the chip's own text as the next message.
    FlowRow { state.shop.suggestions.forEach { SuggestionChip({ actions.shopping(it) }, { Text(it) }) } }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(state.shopDraft, { actions.draft("shop", it) }, Modifier.weight(1f).testTag("shopDraft"))
        Button({ actions.shopping(state.shopDraft) }) { Text("发送") }
    }
}

@Composable
fun SettingsPage(state: AppState, actions: UiActions) {
    // Edits stay local until Save. Because remember is keyed on the state values, any change to
    // state.remote or state.baseUrl resets these copies and discards unsaved edits.
    var remote by remember(state.remote) { mutableStateOf(state.remote) }
    var address by remember(state.baseUrl) { mutableStateOf(state.baseUrl) }
    Text("当前后端：${state.backendLabel}", style = MaterialTheme.typography.titleMedium)
    Text(state.notice)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("使用远程后端", Modifier.weight(1f))
        Switch(remote, { remote = it }, Modifier.testTag("remote"))
    }
    OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth().testTag("address"), label = { Text("服务地址") })
    FlowRow {
        // Testing uses the edited address, which may not be saved yet.
        Button({ actions.testConnection(address) }) { Text("测试连接") }
        Button({ actions.connection(remote, address) }) { Text("保存并切换") }
        OutlinedButton(actions.sync) { Text("同步") }
    }
    Text("偏好品类（排在商品页前面）")
    FlowRow {
        val chosen = state.preferredCategories
        // Each tap sends the whole new set: the chip's id is removed if already chosen, otherwise
        // added.
        categories.drop(1).forEach { (id, label) ->
            FilterChip(id in chosen, { actions.preferences(if (id in chosen) chosen - id else chosen + id) }, { Text(label) })
        }
    }
}
