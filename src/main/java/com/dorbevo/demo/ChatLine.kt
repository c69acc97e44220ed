package com.dorbevo.demo

/**
 * Data class, so two lines with the same flag and text compare equal.
 */
data class ChatLine(val user: Boolean, val text: String)
