/*
 * Runs one turn of a multi-turn shopping dialogue: it takes the user's text and the previous
 * profile and returns a ShoppingTurn with the updated profile, a reply, quick suggestions and any
 * products. It extracts category, then budget, then priorities, and any step may return early with
 * a prompt. Once category, budget and at least one priority are set, DemoData.recommend picks the
 * products. State carries over only if the caller passes the returned profile back in on the next
 * turn.
 */
package com.dorbevo.demo

// 购物多轮规则引擎：维护结构化 ShoppingProfile（品类/预算/偏好），增量提取并追问，
// 信息集齐后从本地示例商品库中筛选商品。否定词识别，避免“不在意耐用”误判为偏好。
object ShoppingRules {
    fun turn(text: String, original: ShoppingProfile): ShoppingTurn {
        var p = original
        // answer reads p when it is called, so each early return carries whatever was extracted up
        // to that point.
        fun answer(reply: String, suggestions: List<String>, products: List<Product> = emptyList()) =
            ShoppingTurn(p, reply, products, suggestions)

        // ---------- 品类提取：换品类时重置整个需求档案 ----------
        val categories = listOf("cable" to listOf("数据线", "充电线"),
            "lamp" to listOf("台灯", "阅读灯"), "shelf" to listOf("书架"),
            "pen" to listOf("中性笔", "一支笔", "买笔"))
        // The first category in list order wins, so "数据线和台灯" yields cable.
        val detected = categories.firstOrNull { (_, kws) -> kws.any { text.contains(it) } }?.first
        if (detected == null && listOf("手机", "电脑", "耳机").any { text.contains(it) }) {
            return answer("这个品类还未接入商品资料。当前可用笔、数据线、阅读灯和书架样例。",
                listOf("我想买一支笔", "我想买数据线"))
        }
        // A new category starts a fresh profile and drops the budget and priorities, while
        // repeating the same category keeps them.
        if (detected != null && detected != p.category) p = ShoppingProfile(category = detected)

        // ---------- 预算提取：汉字转阿拉伯数值，限制非负合理范围 ----------
        val chineseNums = mapOf("一百" to "100", "五十" to "50", "三十" to "30",
            "二十" to "20", "十元" to "10元")
        var withDigits = text
        // Replacement is by substring in map order, so "预算一百" becomes "预算100".
        chineseNums.forEach { (ch, d) -> withDigits = withDigits.replace(ch, d) }
        val budgetRegex = Regex("""(?:预算|不超过|最多|上限)[^\d\-]{0,6}(-?\d+(?:\.\d+)?)|(-?\d+(?:\.\d+)?)\s*(?:元|块|以内)""")
        // Group 1 takes a number after a budget word and group 2 a number before 元/块/以内, and the
        // first non-empty group is used, so "最多-5" gives "-5".
        val fromContext = budgetRegex.find(withDigits)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }
        val candidate = fromContext
            ?: withDigits.trim().takeIf { it.matches(Regex("\\d+")) }
        if (candidate != null) {
            val v = candidate.toDoubleOrNull() ?: -1.0
            // Values such as -5 or 20000 return here with the old budget kept, and toInt truncates
            // 29.9 to 29.
            if (v !in 0.0..10000.0) {
                return answer("预算请填写 0 到 10000 元之间的金额。", listOf("预算30元", "预算100元"))
            }
            p = p.copy(budget = v.toInt())
        }
        if (text.contains("预算不限")) p = p.copy(budget = 10000)

        // ---------- 偏好提取：否定词识别 ----------
        val priorities = p.priorities.toMutableSet()
        listOf("smooth" to listOf("顺滑", "流畅", "高速", "传输"),
            "durable" to listOf("耐用", "耐摔", "结实"),
            "value" to listOf("性价比", "便宜", "实惠")
        ).forEach { (id, keywords) ->
            keywords.forEach { kw ->
                if (text.contains(kw)) {
                    // Negation must come directly before the keyword or before other keywords of the
                    // same priority ("不需要高速传输"), so "不太在意耐用" still adds the priority.
                    val negated = Regex("(?:不在意|不需要|不看重|不要|不用)\\s*(?:${keywords.joinToString("|")})*$kw").containsMatchIn(text)
                    // Keywords run in list order and the last match decides, so "不要高速，要顺滑" ends
                    // without smooth because 高速 is checked after 顺滑.
                    if (negated) priorities.remove(id) else priorities.add(id)
                }
            }
        }
        if (listOf("都可以", "没偏好", "没有偏好").any { text.contains(it) }) {
            // "都可以" replaces every priority with value alone, which also satisfies the priority
            // question.
            priorities.clear()
            priorities.add("value")
        }
        p = p.copy(priorities = priorities)

        // ---------- 评估完整度并回复 ----------
        val cat = p.category ?: return answer(
            "先告诉我想买什么，我再帮你一步步梳理需求。当前有笔、数据线、阅读灯和书架样例。",
            listOf("我想买一支笔", "我想买数据线", "我想买阅读灯"))
        val budget = p.budget ?: return answer(
            "你更在意顺滑或性能、耐用，还是性价比？预算大概多少？可以一次告诉我，也可以慢慢补充。",
            listOf("预算30元", "预算100元", "耐用一些"))
        if (p.priorities.isEmpty()) return answer(
            "记下了，预算 ${p.budget} 元。你最看重哪一点？",
            listOf(if (cat == "pen") "顺滑一些" else "耐用一些", "性价比", "都可以"))

        val items = DemoData.recommend(cat, budget, p.priorities)
        // The profile is kept here, so the user can adjust only the budget or switch category.
        if (items.isEmpty()) return answer(
            "预算 ${p.budget} 元内暂时没有匹配的示例商品。要调整预算，还是换一个品类？",
            listOf("预算100元", "我想买一支笔"))
        return answer(
            "按你补充的需求，筛出了 ${items.size} 款预算内的示例商品。点开卡片看参数与取舍，也可以继续修改需求。",
            listOf("更耐用一些", "更看重性价比", "预算30元"),
            items)
    }
}
