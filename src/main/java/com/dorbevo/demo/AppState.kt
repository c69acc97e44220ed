/*
 * Holds the demo's screen state as one immutable value whose defaults describe the starting
 * screen, with the chat seeded from the welcome lines.
 */
package com.dorbevo.demo

/**
 * As a data class, updates go through copy, which keeps every untouched field; error is the only
 * nullable field and defaults to null.
 */
data class AppState(
    val page: Int = 0,
    val step: Int = 0,
    val completed: Boolean = false,
    val checks: Set<Int> = emptySet(),
    val messages: List<ChatLine> = welcome,
    val tutorDraft: String = "",
    val shopDraft: String = "",
    val searchDraft: String = "",
    val remote: Boolean = false,
    val baseUrl: String = "http://10.0.2.2:8000",
    val backendLabel: String = "本地演示",
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String = "尚未连接",
    val pendingTeaching: Boolean = false,
    val shop: ShopConversation = ShopConversation(),
    val history: List<ShopConversation> = emptyList(),
    val favorites: Set<String> = emptySet(),
    val feedCategory: String = "all",
    val preferredCategories: Set<String> = emptySet(),
)
