/*
 * Holds the app's whole screen state in one StateFlow of AppState and mirrors it in private
 * SharedPreferences: restore() builds it on construction, and persist() writes it back after most
 * changes. Long actions go through job(), which allows one at a time through the busy flag and
 * turns any exception into the state's error text. Each action uses local demo logic (DemoData,
 * ShoppingRules) or, in remote mode, a JSON HTTP backend reached through request(). The teaching
 * session id and bearer token are kept in preferences. A teaching message is stored as pending
 * before it is posted, so a failed post can be retried and blocks new teaching input meanwhile.
 */
package com.dorbevo.demo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class DorbeVoViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("dorbevo_demo", Application.MODE_PRIVATE)
    /**
     * An empty string means no backend session yet; send() creates one on first remote message and
     * clearToken() sets both back to empty.
     */
    private var sessionId = prefs.getString("session", "")!!
    private var sessionToken = prefs.getString("token", "")!!
    // Teaching request kept until the backend has answered it, so it can be retried.
    private var pending = prefs.getString("pending_v2", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
    /**
     * Declared after pending because restore() reads pending while computing this initial value;
     * moved above it, restore would see null.
     */
    private val _state = MutableStateFlow(restore())
    val state = _state.asStateFlow()

    /**
     * Runs through job(), so the health check and lesson refresh happen off the constructor and a
     * failure only sets error.
     */
    init { if (state.value.remote) sync() }

    // Shopping conversations are kept apart per backend.
    private fun scope(remote: Boolean = state.value.remote, base: String = state.value.baseUrl) =
        if (remote) "remote@$base" else "local"

    private fun restore(): AppState = runCatching {
        val base = prefs.getString("base", "http://10.0.2.2:8000")!!
        val remote = prefs.getBoolean("remote_v2", false)
        var s = AppState(remote = remote, baseUrl = base)
        prefs.getString(if (s.remote) "remote_lesson_v2" else "local_lesson_v2", null)
            ?.let { s = StateCodec.restoreLesson(s, JSONObject(it)) }
        val arr = JSONArray(prefs.getString("shops_v2", "[]").orEmpty())
        // History holds conversations of all scopes; only the active shop is filtered by scope.
        val all = (0 until arr.length()).map { StateCodec.conversation(arr.getJSONObject(it)) }
        val activeId = prefs.getString("shop_active_v2", "").orEmpty()
        val itemScope = scope(s.remote, s.baseUrl)
        val active = all.firstOrNull { it.id == activeId && it.scope == itemScope }
            ?: all.lastOrNull { it.scope == itemScope } ?: ShopConversation(scope = itemScope)
        s.copy(
            history = all,
            shop = active,
            favorites = prefs.getStringSet("favorites_v2", emptySet())!!.toSet(),
            preferredCategories = prefs.getStringSet("preferences_v2", emptySet())!!.toSet(),
            shopDraft = prefs.getString("shop_draft_v2", "")!!,
            searchDraft = prefs.getString("search_draft_v2", "")!!,
            pendingTeaching = s.remote && pending != null,
            backendLabel = if (s.remote) "后端待连接" else "本地演示"
        )
    }.getOrElse { AppState(error = "读取已保存的状态出错，已打开新会话；旧记录仍保留在本机存储。") }

    /**
     * The lesson goes under the key of the current mode, so local and remote lessons are kept
     * separately; session id, token and pending are written where they change, not here.
     */
    private fun persist() {
        val s = state.value
        prefs.edit()
            .putString(if (s.remote) "remote_lesson_v2" else "local_lesson_v2", StateCodec.lesson(s).toString())
            .putString("base", s.baseUrl).putBoolean("remote_v2", s.remote)
            .putString("shops_v2", JSONArray().apply { s.history.forEach { put(StateCodec.conversation(it)) } }.toString())
            .putString("shop_active_v2", s.shop.id)
            .putString("shop_draft_v2", s.shopDraft).putString("search_draft_v2", s.searchDraft)
            .putStringSet("favorites_v2", s.favorites).putStringSet("preferences_v2", s.preferredCategories)
            .apply()
    }

    /**
     * Removes any entry with the same id and appends the new one, so history stays ordered by last
     * save; only the newest 20 across all scopes survive, so a 21st save drops the oldest.
     */
    private fun saveShop(c: ShopConversation) {
        _state.update { it.copy(shop = c,
            history = (it.history.filterNot { old -> old.id == c.id } + c).takeLast(20)) }
        persist()
    }

    /**
     * Clamped, so page(5) opens page 3 and page(-1) opens page 0.
     */
    fun page(value: Int) = _state.update { it.copy(page = value.coerceIn(0, 3)) }
    fun dismissError() = _state.update { it.copy(error = null) }
    fun draft(kind: String, value: String) {
        // Any kind other than tutor or shop writes the search draft; each draft is cut to 2000
        // characters.
        _state.update { if (kind == "tutor") it.copy(tutorDraft = value.take(2000)) else if (kind == "shop") it.copy(shopDraft = value.take(2000)) else it.copy(searchDraft = value.take(2000)) }
        persist()
    }
    fun toggleCheck(index: Int) {
        val s = state.value
        // Checks are frozen while a job runs, after completion, and while a teaching request
        // waits, because the pending request has already captured them.
        if (s.busy || s.completed || s.pendingTeaching) return
        _state.update { it.copy(checks = if (index in it.checks) it.checks - index else it.checks + index) }
        persist()
    }
    fun favorite(id: String) { _state.update { it.copy(favorites = if (id in it.favorites) it.favorites - id else it.favorites + id) }; persist() }
    fun feedCategory(id: String) = _state.update { it.copy(feedCategory = id) }
    fun preferences(ids: Set<String>) { _state.update { it.copy(preferredCategories = ids) }; persist() }

    /**
     * A call while busy is dropped, not queued. busy is set synchronously before launching, so a
     * second tap is rejected at once, and finally clears it even after a failure. Messages from
     * require, error() and ApiException all reach the UI this way.
     */
    private fun job(block: suspend () -> Unit) {
        if (state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message) }
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Runs on the IO dispatcher. For a non-2xx status it reads the error stream, so the server's
     * text becomes the ApiException message; a 404 with an empty body gives "HTTP 404". A blank
     * 2xx body becomes an empty JSONObject.
     */
    private suspend fun request(method: String, path: String, body: JSONObject? = null, base: String = state.value.baseUrl, auth: Boolean = false): JSONObject =
        withContext(Dispatchers.IO) {
            val connection = URL(base + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.setRequestProperty("Accept", "application/json")
                // Only session calls send the token; health checks, session creation and shopping
                // replies go without it.
                if (auth) connection.setRequestProperty("Authorization", "Bearer $sessionToken")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = connection.responseCode
                val ok = status in 200..299
                val stream = if (ok) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (!ok) throw ApiException(status, text.ifBlank { "HTTP $status" })
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } finally {
                connection.disconnect()
            }
        }

    /**
     * Trims spaces and all trailing slashes, so a base ending in "//" is stored without them
     * before paths like /health are appended. Plain http is accepted only for the three listed
     * local hosts; every other host must use https.
     */
    private fun validateBase(raw: String): String {
        val base = raw.trim().trimEnd('/')
        // error() throws IllegalStateException, whose message job() shows as the error.
        val uri = runCatching { URI(base) }.getOrElse { error("请输入有效服务地址。") }
        require(uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null) { "地址格式有误。" }
        require(uri.scheme == "https" || (uri.scheme == "http" && uri.host in listOf("10.0.2.2", "127.0.0.1", "localhost"))) {
            "远程地址请使用 HTTPS；本机可用 10.0.2.2 或 127.0.0.1。"
        }
        return base
    }

    /**
     * Only probes /health on the candidate base and reports provider and configured flag in
     * notice; mode and base stay unchanged.
     */
    fun testConnection(raw: String) = job {
        val base = validateBase(raw)
        val h = request("GET", "/health", base = base)
        _state.update { it.copy(notice = "连接成功 · ${h.getString("provider")} · ${if (h.getBoolean("configured")) "配置就绪" else "模型待配置"}") }
    }

    /**
     * persist() first saves the lesson of the mode being left. A base change is refused while a
     * teaching request is pending, since that request belongs to the current session. On a base
     * change the old session is deleted on the old base, because request defaults to
     * state.baseUrl, which is not yet updated. A 404 counts as already gone. The id, token and
     * saved remote lesson are then dropped.
     */
    fun applyConnection(remote: Boolean, raw: String) = job {
        val base = validateBase(raw)
        persist()
        if (pending != null && base != state.value.baseUrl) throw IllegalArgumentException("请先处理上次教学请求，再更换后端地址。")
        // An unreachable remote base throws here, before any state or session is changed.
        val h = if (remote) request("GET", "/health", base = base) else null
        if (base != state.value.baseUrl && sessionId.isNotEmpty()) {
            try { request("DELETE", "/v1/sessions/$sessionId", auth = true) } catch (e: ApiException) { if (e.status != 404) throw e }
            clearToken(); prefs.edit().remove("remote_lesson_v2").apply()
        }
        val label = if (!remote) "本地演示" else if (h?.getString("provider") == "mock") "后端演示" else "模型 API"
        val notice = if (remote) "连接成功" else "使用本地演示"
        // Lesson fields start from their initial values and are then overwritten by the lesson
        // saved for the target mode, if one exists.
        var next = state.value.copy(remote = remote, baseUrl = base,
            step = 0, completed = false, checks = emptySet(), messages = welcome, tutorDraft = "", shopDraft = "",
            backendLabel = label, notice = notice, pendingTeaching = remote && pending != null)
        prefs.getString(if (!remote) "local_lesson_v2" else "remote_lesson_v2", null)
            ?.let { next = StateCodec.restoreLesson(next, JSONObject(it)) }
        // Switches to the newest conversation of the new scope or a fresh one; history keeps every
        // scope.
        val shop = next.history.lastOrNull { it.scope == scope(remote, base) } ?: ShopConversation(scope = scope(remote, base))
        _state.value = next.copy(shop = shop)
        persist()
        if (remote) syncTeaching()
    }

    /**
     * Returns without touching state when there is no session. Local checks survive only if the
     * server's step equals the local one, and an empty message list falls back to the welcome
     * lines.
     */
    private suspend fun syncTeaching() {
        if (sessionId.isEmpty()) return
        val d = request("GET", "/v1/sessions/$sessionId", auth = true)
        val step = d.getInt("step")
        _state.update { s -> s.copy(step = step, completed = d.getBoolean("completed"),
            checks = if (step == s.step) s.checks else emptySet(),
            messages = StateCodec.lines(d.getJSONArray("messages")).ifEmpty { welcome }) }
    }

    /**
     * Does nothing in local mode; otherwise refreshes the backend label from /health and then the
     * lesson.
     */
    fun sync() = job {
        if (!state.value.remote) return@job
        val h = request("GET", "/health")
        _state.update { it.copy(backendLabel = if (h.getString("provider") == "mock") "后端演示" else "模型 API") }
        syncTeaching()
    }

    /**
     * pending is dropped as well, since it targets the session being discarded.
     */
    private fun clearToken() {
        sessionId = ""; sessionToken = ""; pending = null
        prefs.edit().remove("session").remove("token").remove("pending_v2").apply()
    }

    /**
     * A delete failure other than 404 ends the job before anything local is reset, keeping session
     * and lesson as they were.
     */
    fun reset() = job {
        if (state.value.remote && sessionId.isNotEmpty()) {
            try { request("DELETE", "/v1/sessions/$sessionId", auth = true) } catch (e: ApiException) { if (e.status != 404) throw e }
            clearToken()
        }
        _state.update { it.copy(step = 0, completed = false, checks = emptySet(), messages = welcome, tutorDraft = "", pendingTeaching = false) }
        persist()
    }

    /**
     * Blank text is allowed only for complete and previous, which substitute a fixed user line.
     * Local mode computes progress and a DemoData reply at once. Remote mode sends expected_step
     * and check flags instead, and the new step comes from the following sync.
     */
    fun send(text: String, action: String = "ask") {
        if (action == "ask" && text.isBlank()) return
        job {
            val s = state.value
            // Checked inside the job, so an unresolved pending request refuses new teaching input
            // until retried or reset.
            require(!s.pendingTeaching) { "请先重试上次请求或重新开始教学。" }
            val user = text.trim().ifBlank { when (action) { "complete" -> "我完成了这一步。"; "previous" -> "我想回到上一步再核对。"; else -> "这一步卡住了，请拆解讲解。" } }
            val seed = TeachingProgress(s.step, s.completed, s.checks)
            val next = when (action) { "complete" -> seed.advance(); "previous" -> seed.previous(); else -> seed }
            if (!s.remote) {
                val reply = DemoData.reply(user, action, next.step, next.completed)
                // Messages keep the newest 80 lines; the draft is cleared only for ask, since
                // complete and previous do not send it.
                _state.update { it.copy(step = next.step, completed = next.completed, checks = next.checks,
                    messages = (it.messages + ChatLine(true, user) + ChatLine(false, reply)).takeLast(80),
                    tutorDraft = if (action == "ask") "" else it.tutorDraft) }
                persist()
                return@job
            }
            // The session is created on the first remote message, without auth, and its id and
            // token are saved before the message is posted.
            if (sessionId.isEmpty()) {
                val d = request("POST", "/v1/sessions", JSONObject())
                sessionId = d.getString("id"); sessionToken = d.getString("token")
                prefs.edit().putString("session", sessionId).putString("token", sessionToken).apply()
            }
            // request_id is generated once and stored with the request, so retryTeaching() resends
            // the same id; confirmed_checks covers only check indices 0 and 1.
            pending = JSONObject()
                .put("text", user).put("action", action).put("expected_step", s.step)
                .put("request_id", UUID.randomUUID().toString())
                .put("confirmed_checks", JSONArray(listOf(0 in s.checks, 1 in s.checks)))
            // Saved before posting, so after a failure or restart restore() sets pendingTeaching
            // from it and the request can be retried.
            prefs.edit().putString("pending_v2", pending.toString()).apply()
            _state.update { it.copy(pendingTeaching = true) }
            executePending()
        }
    }

    /**
     * pending is cleared only after both the post and the following sync succeed; any exception
     * leaves it stored and pendingTeaching true, so a retry posts the same request again. Checks
     * are emptied for complete and previous because the step moved.
     */
    private suspend fun executePending() {
        val p = pending ?: return
        val d = request("POST", "/v1/sessions/$sessionId/messages", p, auth = true)
        syncTeaching(); pending = null; prefs.edit().remove("pending_v2").apply()
        _state.update { it.copy(pendingTeaching = false,
            checks = if (p.getString("action") in listOf("complete", "previous")) emptySet() else it.checks,
            tutorDraft = if (p.getString("action") == "ask") "" else it.tutorDraft,
            backendLabel = if (d.getString("provider") == "mock") "后端演示" else "模型 API") }
    }

    /**
     * In local mode nothing is pending, so this only toggles busy.
     */
    fun retryTeaching() = job { if (state.value.remote) executePending() }

    /**
     * Saving the empty conversation also makes it active; it joins history immediately and counts
     * toward the 20 kept.
     */
    fun newShop() {
        if (state.value.busy) return
        saveShop(ShopConversation(scope = scope()))
        _state.update { it.copy(shopDraft = "") }
        persist()
    }

    fun openHistory(id: String) {
        if (state.value.busy) return
        // Only conversations of the current scope open, so an id saved under another backend is
        // ignored.
        state.value.history.firstOrNull { it.id == id && it.scope == scope() }?.let {
            _state.update { s -> s.copy(shop = it, shopDraft = "") }
            persist()
        }
    }

    /**
     * Deleting the active conversation replaces it with a fresh one, which enters history only
     * when saved.
     */
    fun deleteHistory(id: String) {
        if (state.value.busy) return
        _state.update {
            val rest = it.history.filterNot { c -> c.id == id }
            it.copy(history = rest, shop = if (it.shop.id == id) ShopConversation(scope = scope()) else it.shop)
        }
        persist()
    }

    /**
     * The draft is read before newShop(), which clears the shop draft; the text is then placed in
     * the shop draft and sent on page 2.
     */
    fun searchToShop() {
        if (state.value.busy || state.value.searchDraft.isBlank()) return
        val text = state.value.searchDraft
        newShop()
        _state.update { it.copy(page = 2, shopDraft = text, searchDraft = "") }
        persist()
        shopSend(text)
    }

    fun askAboutProduct(p: Product) {
        if (state.value.busy) return
        newShop()
        // Any category other than the three named maps to the last target.
        val target = when (p.category) { "pen" -> "一支笔"; "lamp" -> "阅读灯"; "cable" -> "数据线"; else -> "书架" }
        val text = "我想买$target，预算${p.price}元，更看重性价比"
        _state.update { it.copy(page = 2, shopDraft = text) }
        shopSend(text)
    }

    /**
     * Remote mode posts text, profile and the last 20 messages as role/content pairs. Returned
     * item ids are matched against DemoData.products, and unknown ids are dropped. The
     * conversation updated is the one captured at start (c), and it takes the first 24 characters
     * of its first user message as title.
     */
    fun shopSend(text: String = state.value.shopDraft) {
        if (text.isBlank()) return
        job {
            val c = state.value.shop
            val turn = if (!state.value.remote) ShoppingRules.turn(text, c.profile) else {
                val history = JSONArray().apply {
                    c.messages.takeLast(20).forEach { put(JSONObject().put("role", if (it.user) "user" else "assistant").put("content", it.text)) }
                }
                val d = request("POST", "/v1/shopping/reply", JSONObject()
                    .put("text", text).put("profile", StateCodec.profile(c.profile)).put("history", history))
                _state.update { it.copy(backendLabel = if (d.getString("provider") == "mock") "后端演示" else "模型 API") }
                val arr = d.getJSONArray("items")
                ShoppingTurn(StateCodec.profile(d.getJSONObject("profile")), d.getString("reply"),
                    (0 until arr.length()).mapNotNull { i -> DemoData.products.firstOrNull { it.id == arr.getJSONObject(i).getString("id") } },
                    StateCodec.strings(d.getJSONArray("suggestions")))
            }
            val title = if (c.messages.none { it.user }) text.take(24) else c.title
            val updated = c.copy(title = title, profile = turn.profile,
                messages = (c.messages + ShopMessage(true, text) + ShopMessage(false, turn.reply, turn.products)).takeLast(80),
                suggestions = turn.suggestions, updatedAt = System.currentTimeMillis())
            _state.update { it.copy(shopDraft = "") }
            saveShop(updated)
        }
    }

    /**
     * Carries the HTTP status so session deletion can treat 404 as success.
     */
    private class ApiException(val status: Int, message: String) : Exception(message)
}
