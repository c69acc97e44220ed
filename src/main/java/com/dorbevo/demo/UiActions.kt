package com.dorbevo.demo

// Bundles together the user-interaction callbacks.
// All properties have default no-op implementations so callers can pass
// only the actions they care about.
data class UiActions(
    val page: (Int) -> Unit = {},
    val draft: (String, String) -> Unit = { _, _ -> },
    val teaching: (String, String) -> Unit = { _, _ -> },
    val check: (Int) -> Unit = {},
    val reset: () -> Unit = {},
    val retry: () -> Unit = {},
    val sync: () -> Unit = {},
    val dismissError: () -> Unit = {},
    val search: () -> Unit = {},
    val shopping: (String) -> Unit = {},
    val newShop: () -> Unit = {},
    val openHistory: (String) -> Unit = {},
    val deleteHistory: (String) -> Unit = {},
    val favorite: (String) -> Unit = {},
    val category: (String) -> Unit = {},
    val preferences: (Set<String>) -> Unit = {},
    val askProduct: (Product) -> Unit = {},
    val testConnection: (String) -> Unit = {},
    val connection: (Boolean, String) -> Unit = { _, _ -> },
)
