/*
 * Holds one chat's state: the buying profile, message history and suggested replies. The defaults
 * give a fresh conversation with a random id, one greeting message and three starter suggestions.
 */
package com.dorbevo.demo

import java.util.UUID

data class ShopConversation(
    val id: String = UUID.randomUUID().toString(),
    val scope: String = "local",
    val title: String = "新的选购对话",
    val profile: ShoppingProfile = ShoppingProfile(),
    val messages: List<ShopMessage> = listOf(ShopMessage(false, "告诉我你想买什么，我会先问清楚需求，再帮你找适合的产品。")),
    val suggestions: List<String> = listOf("我想买一支笔", "我想买数据线", "我想买阅读灯"),
    val updatedAt: Long = System.currentTimeMillis()
)
