/*
 * Collected buying needs; Product.score ranks by value alone when priorities is empty.
 */
package com.dorbevo.demo

data class ShoppingProfile(
    val category: String? = null,
    val budget: Int? = null,
    val priorities: Set<String> = emptySet()
)
