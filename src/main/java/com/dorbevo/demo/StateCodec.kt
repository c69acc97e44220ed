/*
 * Converts the demo's shopping profiles, chat lines, conversations and lesson state to and from
 * org.json objects. Each writer has a matching reader that uses the same keys. Readers clamp or
 * filter values so restored state stays in range. Conversation messages store product ids, which
 * are resolved back against DemoData.products on load.
 */
package com.dorbevo.demo

import org.json.JSONArray
import org.json.JSONObject

object StateCodec {
    /** 将购物画像写成 JSON。 */
    fun profile(p: ShoppingProfile) = JSONObject().put("category", p.category ?: JSONObject.NULL)
        .put("budget", p.budget ?: JSONObject.NULL).put("priorities", JSONArray(p.priorities.toList()))

    /** 从 JSON 恢复购物画像并校验类别及预算范围。 */
    fun profile(j: JSONObject): ShoppingProfile = ShoppingProfile(
        j.optString("category").takeIf { it in listOf("pen", "cable", "lamp", "shelf") },
        if (j.isNull("budget")) null else j.optInt("budget").coerceIn(0, 10_000),
        strings(j.optJSONArray("priorities")).toSet()
    )

    /**
     * Converts every element with toString, so numbers come back as text (a stored check 1 becomes
     * "1"); a missing array yields an empty list.
     */
    fun strings(j: JSONArray?) = if (j == null) emptyList() else (0 until j.length()).map { j[it].toString() }

    /**
     * A missing array falls back to welcome; any role other than "user" becomes an assistant line,
     * and a row without content throws.
     */
    fun lines(j: JSONArray?) = if (j == null) welcome
    else (0 until j.length()).map { i -> j.getJSONObject(i).let { ChatLine(it.optString("role") == "user", it.getString("content")) } }

    /** 将聊天行列表写成 JSON。 */
    fun lines(rows: List<ChatLine>) = JSONArray().also { a ->
        rows.forEach { a.put(JSONObject().put("role", if (it.user) "user" else "assistant").put("content", it.text)) }
    }

    /** 将完整会话写成 JSON，其中商品以 id 引用保存。 */
    fun conversation(c: ShopConversation) = JSONObject().put("id", c.id).put("scope", c.scope)
        .put("title", c.title).put("profile", profile(c.profile)).put("updatedAt", c.updatedAt)
        .put("suggestions", JSONArray(c.suggestions)).put("messages", JSONArray().also { a ->
            c.messages.forEach { m -> a.put(JSONObject().put("user", m.user).put("text", m.text).put("items", JSONArray(m.items.map { it.id }))) }
        })

    /** 从 JSON 恢复会话，并按 id 重建商品对象。 */
    fun conversation(j: JSONObject): ShopConversation {
        // The keys messages, id, scope, title and profile are required and throw JSONException if
        // absent, while suggestions default to empty and updatedAt to 0.
        val a = j.getJSONArray("messages")
        return ShopConversation(
            j.getString("id"), j.getString("scope"), j.getString("title"), profile(j.getJSONObject("profile")),
            (0 until a.length()).map { i ->
                val m = a.getJSONObject(i)
                // Ids not found in DemoData.products are dropped silently, so a message can come
                // back with fewer items than were saved.
                ShopMessage(m.getBoolean("user"), m.getString("text"), strings(m.optJSONArray("items")).mapNotNull { id -> DemoData.products.firstOrNull { it.id == id } })
            }, strings(j.optJSONArray("suggestions")), j.optLong("updatedAt")
        )
    }

    /** 将教学页面状态写成 JSON。 */
    fun lesson(s: AppState) = JSONObject().put("step", s.step).put("completed", s.completed)
        .put("checks", JSONArray(s.checks.toList())).put("messages", lines(s.messages)).put("draft", s.tutorDraft)

    /** 恢复教学步骤、核对结果、对话及草稿，并把步骤限制在有效范围内。 */
    fun restoreLesson(s: AppState, j: JSONObject) = s.copy(
        step = j.optInt("step").coerceIn(0, 3), completed = j.optBoolean("completed"),
        checks = strings(j.optJSONArray("checks")).mapNotNull { it.toIntOrNull() }
            .filter { it in 0 until 2 }.toSet(),
        messages = lines(j.optJSONArray("messages")), tutorDraft = j.optString("draft")
    )
}
