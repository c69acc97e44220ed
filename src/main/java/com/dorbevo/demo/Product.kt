/*
 * A catalog item with ratings and text, plus a computed tile index, display name and priority
 * score.
 */
package com.dorbevo.demo

data class Product(
    val id: String,
    val name: String,
    val category: String,
    val price: Int,
    val smooth: Int,
    val durable: Int,
    val value: Int,
    val note: String,
    val tradeoff: String
) {
    /**
     * The id check runs first, so "pen-b" gets 7 rather than pen's 0; unknown categories fall back
     * to 3.
     */
    val tile: Int get() = when {
        id == "pen-b" -> 7
        category == "pen" -> 0
        category == "cable" -> 1
        category == "lamp" -> 2
        else -> 3
    }

    val displayName: String get() = if (id == "pen-a") "顺滑中性笔" else name

    // With no priorities given, products are ranked by value alone.
    fun score(keys: Set<String>) = (if (keys.isEmpty()) setOf("value") else keys).sumOf {
        // Any unrecognised key adds value, so keys {"x","y"} sum value twice, while
        // {"smooth","durable"} gives smooth + durable.
        when (it) {
            "smooth" -> smooth
            "durable" -> durable
            else -> value
        }
    }
}
