package com.dorbevo.demo

/**
 * One tutor step: checks holds the two labels that must both be ticked before the step is completed.
 */
data class LessonStep(val title: String, val body: String, val checks: List<String>)
