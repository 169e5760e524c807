package com.dorlarex.calculator.core

/**
 * Percent rules of the calculator. A percentage on its own is a/100; after a
 * pending "+" or "-" it is applied to the left operand through [DecimalMath].
 */
object Percent {

    /** Version of the percent rules. */
    const val RULE_VERSION = 1

    /** The operand if [right] is a percentage, else null. Only a trailing % qualifies. */
    fun asPercentOperand(right: Node): Node? =
        (right as? Node.Postfix)?.takeIf { it.op == '%' }?.arg

    /** a% on its own is a/100. */
    fun plain(p: Num): Num = DecimalMath.percentOf(p)

    /** operand + a% / operand - a% in a running sum. */
    fun addOrSubtract(a: Num, p: Num, plus: Boolean): Num =
        DecimalMath.applyPercent(a, p, plus)
}
