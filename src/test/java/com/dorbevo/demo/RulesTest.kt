/*
 * Plain JVM tests of the app's pure rules: message parsing in ShoppingRules.turn, budget and
 * ordering in DemoData.recommend, and StateCodec's repair of stored JSON.
 */
package com.dorbevo.demo

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
    @Test fun shoppingRulesReadTheMessage() {
        // The numeral 五十 reads as 50, the negated 耐用 adds no priority, and 顺滑 adds "smooth".
        val pen = ShoppingRules.turn("我想买一支笔，预算五十元，不在意耐用，要顺滑", ShoppingProfile()).profile
        assertEquals(ShoppingProfile("pen", 50, setOf("smooth")), pen)
        // Another category starts the needs again; an unsupported one leaves them as they were.
        assertEquals(ShoppingProfile("lamp"), ShoppingRules.turn("换成台灯", pen).profile)
        val phone = ShoppingRules.turn("我想买手机", pen)
        assertEquals(pen, phone.profile)
        assertEquals(emptyList<Product>(), phone.products)
        // The priorities become exactly "value", replacing the earlier "smooth".
        assertEquals(setOf("value"), ShoppingRules.turn("耐用都可以", pen).profile.priorities)
    }

    @Test fun recommendKeepsBudgetAndBreaksTiesByPrice() {
        // A budget of 29 leaves only cable-a; with no priorities, the pens come out as pen-a then
        // pen-b.
        assertEquals(listOf("cable-a"), DemoData.recommend("cable", 29, setOf("smooth")).map { it.id })
        assertEquals(listOf("cable-a", "cable-b"), DemoData.recommend("cable", 59, setOf("smooth", "value")).map { it.id })
        assertEquals(listOf("pen-a", "pen-b"), DemoData.recommend("pen", 100, emptySet()).map { it.id })
    }

    @Test fun codecRepairsStoredValues() {
        // Step 9 is clamped to 3, check 5 and "x" are dropped, and missing messages fall back to
        // welcome.
        val lesson = StateCodec.restoreLesson(AppState(), JSONObject("""{"step":9,"checks":[1,5,"x"],"draft":"d"}"""))
        assertEquals(Triple(3, setOf(1), welcome), Triple(lesson.step, lesson.checks, lesson.messages))
        // An unknown category becomes null and the budget is capped at 10000.
        assertEquals(ShoppingProfile(null, 10_000, emptySet()), StateCodec.profile(JSONObject("""{"category":"car","budget":99999}""")))
        val saved = StateCodec.conversation(ShopConversation(messages = listOf(ShopMessage(false, "t", DemoData.products.take(2)))))
        // An item id that no product has is dropped on restore, leaving only pen-b.
        saved.getJSONArray("messages").getJSONObject(0).getJSONArray("items").put(0, "gone")
        assertEquals(listOf("pen-b"), StateCodec.conversation(saved).messages.single().items.map { it.id })
    }
}
