/*
 * Supplies fixed demo content and rule-based logic: four lesson steps with matching tips, a
 * product list with a featured subset, budget-filtered recommendations and canned chat replies.
 * Steps and tips are paired by index, and reply reads both using the caller's step value.
 */
package com.dorbevo.demo

object DemoData {
    val steps = listOf(
        LessonStep("先核对零件", "先铺一块软垫，核对两块侧板、两块层板和螺丝。这是虚构书架样例，实际操作请对照原厂说明。", listOf("分清零件", "核对说明书")),
        LessonStep("安装侧板", "将侧板与底板连接，先手拧定位，再核对方向；暂时保留调整余量。", listOf("核对方向", "手拧固定")),
        LessonStep("固定层板", "对齐孔位，交替拧紧两侧螺丝。遇到孔位不符就停下检查，别强行用力。", listOf("对齐孔位", "交替拧紧")),
        LessonStep("检查与收尾", "确认连接稳固，并按原厂说明完成防倾倒固定。承重和墙体固定方法应查对应型号说明。", listOf("检查稳固", "核对防倾倒要求"))
    )

    val products = listOf(
        Product("pen-a", "演示中性笔 A", "pen", 18, 5, 3, 5, "书写顺滑，适合日常笔记", "耐摔表现为示例中等水平"),
        Product("pen-b", "演示中性笔 B", "pen", 28, 4, 5, 4, "结构扎实，适合长期使用", "价格比 A 高 10 元"),
        Product("cable-a", "编织数据线", "cable", 29, 3, 4, 5, "通勤随身好收纳", "示例：60W / USB 2.0；高速传输需求需另选"),
        Product("cable-b", "演示数据线 B", "cable", 59, 5, 5, 3, "示例：100W / 10Gbps", "实际速率和功率取决于设备与协议"),
        Product("lamp-a", "桌面阅读灯", "lamp", 89, 4, 4, 4, "为阅读角添一束光", "亮度和色温为待核实项，不作护眼承诺"),
        Product("shelf-a", "桌面小书架", "shelf", 69, 3, 4, 4, "让常看的书触手可及", "尺寸与承重应以真实产品说明为准")
    )

    /**
     * Each tip belongs to the step at the same index, so both lists must keep the same order and
     * length.
     */
    val tips = listOf(
        "① 把同类零件放在一起。\n② 对照原厂零件表清点。\n③ 告诉我缺少哪一类。",
        "① 暂时放下工具。\n② 用原厂图核对板件正反。\n③ 检查孔位是否对齐，别强行拧入。",
        "① 扶稳架体。\n② 核对层板方向与孔位。\n③ 孔位不符时先停下，不强行受力。",
        "① 检查连接处。\n② 查原厂承重说明。\n③ 确认是否需要防倾倒固定。"
    )

    /**
     * first throws if an id is missing from products, which would fail on first access to
     * DemoData.
     */
    val featured = listOf("pen-a", "cable-a", "lamp-a", "shelf-a").map { id ->
        products.first { it.id == id }
    }

    fun recommend(category: String, budget: Int, priorities: Set<String>): List<Product> {
        // The budget is inclusive: for "pen" with budget 20 only pen-a (18) remains. Equal scores
        // put the cheaper product first.
        return products.filter { it.category == category && it.price <= budget }
            .sortedWith(compareByDescending<Product> { it.score(priorities) }.thenBy { it.price })
    }

    /**
     * Branches run in order, so completed overrides any action, and the keyword check runs only
     * for other actions. step must be 0..3 or indexing throws.
     */
    fun reply(text: String, action: String, step: Int, completed: Boolean): String = when {
        completed -> "四步演示已完成！实际使用前，再核对原厂承重与防倾倒要求。点击右上角可重新体验。"
        action == "stuck" -> "我们把「${steps[step].title}」拆小一点：\n${tips[step]}\n你具体卡在哪个动作？当前是规则演示，尚未识别实物。"
        action == "previous" -> "回到第 ${step + 1} 步：${steps[step].body} 重新核对后再继续。"
        action == "complete" -> "做得好！进入第 ${step + 1} 步：${steps[step].body}"
        listOf("型号", "照片", "说明书").any { text.contains(it) } ->
            "当前使用虚构书架样例。正式版会先确认型号和说明书版本，再检索原厂资料；本模板暂不上传或识别照片。"
        else -> "先一起看「${steps[step].title}」：${steps[step].body} 有疑问可点「卡住了」。这是固定规则回复，接入 API 后才会由模型回答。"
    }
}
