package com.dorlarex.calculator.core

import java.math.BigDecimal

/**
 * The calculator's state as the keys drive it: the typed expression ('.' as decimal mark), the
 * shown result or error, the angle unit, the last answer and the memory.
 */
class CalcSession {

    var expression = ""
        private set
    var result: Num? = null
        private set
    var error: String? = null
        private set
    var angle = Angle.DEG
    private var ans: Num? = null
    private var memory = Num.ZERO

    /** Appends a key's text. Right after an accepted result a new expression starts, on "Ans"
     *  when the key needs a left operand, so 2+3 = then × 4 = gives 20. */
    fun insert(text: String) {
        if (result != null) expression = if (LEFT_OPERAND.any { text.startsWith(it) }) "Ans" else ""
        edit(expression + text)
    }

    /** Removes the last key's whole text: a function with its bracket, Ans, mod, ⁻¹, ʸ√, or one
     *  character. */
    fun backspace() {
        val key = WHOLE_KEYS.firstOrNull { expression.endsWith(it) }
        edit(expression.dropLast(key?.length ?: 1))
    }

    /** Empties the expression and the answer line; memory, Ans and the angle stay. */
    fun clear() = edit("")

    fun set(text: String) = edit(text)

    private fun edit(text: String) {
        expression = text
        result = null
        error = null
    }

    fun toEvaluate(): String? = expression.takeIf { it.isNotBlank() }

    fun context(budget: Budget) = EvalContext(angle, ans, memory, budget)

    fun accept(expr: String, num: Num) {
        expression = expr
        result = num
        ans = num
        error = null
    }

    /** Shows [message] and keeps the expression, so it can be mended. */
    fun reject(expr: String, message: String) {
        expression = expr
        result = null
        error = message
    }

    /** Adds (+1) or subtracts (-1) the shown result to memory; false when none is shown. */
    fun memoryAdd(sign: Int): Boolean {
        val r = result ?: return false
        memory = if (sign < 0) DecimalMath.sub(memory, r) else DecimalMath.add(memory, r)
        return true
    }

    fun memoryClear() {
        memory = Num.ZERO
    }

    /** A small line-based text, one "key value" line each, read back by [restore]. */
    fun save(): String = buildString {
        append(HEADER).append('\n')
        append("angle ").append(angle.name).append('\n')
        append("expr ").append(expression).append('\n')
        ans?.let { append("ans ").append(num(it)).append('\n') }
        append("memory ").append(num(memory)).append('\n')
        result?.let { append("result ").append(num(it)).append('\n') }
        error?.let { append("error ").append(it).append('\n') }
    }

    /** Reads [save]'s text; a broken or empty one restores the defaults. */
    fun restore(text: String) {
        angle = Angle.DEG; ans = null; memory = Num.ZERO; edit("")
        try {
            val lines = text.split('\n').filter { it.isNotEmpty() }
            require(lines.firstOrNull() == HEADER)
            val fields = lines.drop(1).associate { it.substringBefore(' ') to it.substringAfter(' ', "") }
            // Everything is read before anything is set, so a broken text leaves the defaults whole.
            val a = Angle.valueOf(fields.getValue("angle"))
            val expr = fields.getValue("expr")
            val last = fields["ans"]?.let(::num)
            val mem = num(fields.getValue("memory"))
            val shown = fields["result"]?.let(::num)
            angle = a; expression = expr; ans = last; memory = mem; result = shown; error = fields["error"]
        } catch (e: Exception) {
            // The defaults set above stay.
        }
    }

    private fun num(n: Num) = "${n.v} ${n.exact}"

    private fun num(s: String): Num {
        val (v, exact) = s.split(' ')
        return Num(BigDecimal(v), exact.toBooleanStrict())
    }

    private companion object {
        const val HEADER = "calc-session 1"
        val LEFT_OPERAND = listOf("+", "\u2212", "\u00D7", "\u00F7", "^", "%", "\u00B2", "\u207B\u00B9", "!", "mod", "\u02B8\u221A")
        /** Longest first, so "asin(" is taken whole before "sin(". */
        val WHOLE_KEYS = (ExpressionParser.FUNCTIONS.map { "$it(" } + listOf("Ans", "mod", "\u207B\u00B9", "\u02B8\u221A"))
            .sortedByDescending { it.length }
    }
}
