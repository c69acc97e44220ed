/*
 * One chat entry: user marks the sender, and items lists any attached products.
 */
package com.dorbevo.demo

data class ShopMessage(
    val user: Boolean,
    val text: String,
    val items: List<Product> = emptyList()
)
