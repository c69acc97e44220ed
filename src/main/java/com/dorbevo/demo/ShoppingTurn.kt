package com.dorbevo.demo

// ShoppingTurn 封装一次购物对话轮次的结果：更新后的 ShoppingProfile、回复文本、筛选结果商品与快捷建议。
data class ShoppingTurn(
    val profile: ShoppingProfile,
    val reply: String,
    val products: List<Product>,
    val suggestions: List<String>
)
