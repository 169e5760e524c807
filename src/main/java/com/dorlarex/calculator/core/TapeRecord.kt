package com.dorlarex.calculator.core

import java.math.BigDecimal

/**
 * A tape record.
 *
 * [result] holds the plain decimal text that [value] parses.
 */
data class TapeRecord(
    val id: Long,
    val createdMillis: Long,
    val kind: Kind,
    val expression: String,
    val result: String,
    val exact: Boolean,
    val angle: Angle = Angle.DEG,
    val ruleVersion: Int = Percent.RULE_VERSION,
    /** The replayable variable state, as built by [TapePolicy.vars]. */
    val vars: String = "",
    val label: String = "",
    val pinned: Boolean = false,
    /** Extra text shown beneath the record in exports. */
    val detail: String = "",
) {
    enum class Kind { CALC, CURRENCY }

    /** Parses [result] back into a [Num]. */
    val value: Num get() = Num(BigDecimal(result), exact)
}
