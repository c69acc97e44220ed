package com.dorbevo.demo

/**
 * Data class, so two lines with the same flag and text compare equal.
 */
data class ChatLine(val user: Boolean, val text: String)

/** The tutor's opening lines, shown before the first question and after a reset. */
val welcome = listOf(ChatLine(false, "你好！我会陪你一步步组装示例书架。先看第 1 步，核对两项后点「完成这一步」。"))
