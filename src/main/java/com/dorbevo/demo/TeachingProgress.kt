/*
 * Immutable tracker for a four-step lesson; each move returns a new copy with checks cleared.
 */
package com.dorbevo.demo

data class TeachingProgress(val step: Int = 0, val completed: Boolean = false, val checks: Set<Int> = emptySet()) {
    /** 仅在两项核对全部通过后前进一步并清空核对；第四步完成后关闭可继续的教学。 */
    fun advance(): TeachingProgress {
        require(checks.containsAll(listOf(0, 1))) { "请先完成本步两项核对。" }
        require(!completed) { "演示已完成。" }
        // From step 3 the step stays 3 and completed turns true.
        return TeachingProgress((step + 1).coerceAtMost(3), step == 3)
    }
    /** 无条件退回上一教学步骤，并清空核对。 */
    fun previous() = TeachingProgress((step - 1).coerceAtLeast(0))
}
