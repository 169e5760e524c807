/*
 * Computes the value of expression text by parsing it with ExpressionParser and then recursively
 * evaluating the resulting Node tree. Each node kind dispatches to DecimalMath, ScientificMath or
 * Percent. EvalContext supplies the angle mode, the previous answer, memory and a budget that is
 * checked at every node visited. Unknown constant or function names raise CalcError.
 */
package com.dorlarex.calculator.core

// Walks a parsed expression tree and returns its value, or throws CalcError.
object Evaluator {
    /**
     * Thrown when the Ans constant is evaluated while ctx.ans is null, meaning there is no earlier
     * result.
     */
    const val NO_ANSWER = "No answer yet"

    fun evaluate(src: String, ctx: EvalContext = EvalContext()): Num =
        eval(ExpressionParser.parse(src), ctx)

    fun eval(n: Node, ctx: EvalContext): Num {
        ctx.budget.check()
        return when (n) {
            is Node.Number -> DecimalMath.normalize(ExpressionParser.literal(n.text), true)
            is Node.Const -> when (n.name) {
                "\u03C0" -> ScientificMath.PI
                "e" -> ScientificMath.E
                "Ans" -> ctx.ans ?: throw CalcError(NO_ANSWER)
                "M" -> ctx.memory
                else -> throw CalcError("Unknown: ${n.name}")
            }
            is Node.Unary -> when (n.op) {
                '-' -> DecimalMath.neg(eval(n.arg, ctx))
                '√' -> DecimalMath.root(eval(n.arg, ctx), 2, ctx.budget)
                else -> throw IllegalStateException()
            }
            is Node.Postfix -> {
                // The operand is evaluated once and reused, so x² squares one computed value
                // instead of evaluating the subtree twice.
                val a = eval(n.arg, ctx)
                when (n.op) {
                    '²' -> DecimalMath.mul(a, a)
                    '¹' -> DecimalMath.div(Num.ONE, a)
                    '%' -> Percent.plain(a)
                    '!' -> DecimalMath.factorial(a, ctx.budget)
                    else -> throw IllegalStateException()
                }
            }
            is Node.Binary -> binary(n, ctx)
            is Node.Call -> {
                val x = eval(n.arg, ctx)
                when (n.fn) {
                    "sin" -> ScientificMath.sin(x, ctx.angle)
                    "cos" -> ScientificMath.cos(x, ctx.angle)
                    "tan" -> ScientificMath.tan(x, ctx.angle)
                    "asin" -> ScientificMath.asin(x, ctx.angle)
                    "acos" -> ScientificMath.acos(x, ctx.angle)
                    "atan" -> ScientificMath.atan(x, ctx.angle)
                    "log" -> ScientificMath.log(x)
                    "log2" -> ScientificMath.log2(x)
                    "ln" -> ScientificMath.ln(x)
                    "abs" -> DecimalMath.abs(x)
                    else -> throw CalcError("Unknown: ${n.fn}")
                }
            }
        }
    }

    private fun binary(n: Node.Binary, ctx: EvalContext): Num {
        // When Percent.asPercentOperand returns a node for the right side of + or -, that node and
        // the left value go to Percent.addOrSubtract (true for +) instead of plain add or sub.
        if (n.op == '+' || n.op == '-') {
            Percent.asPercentOperand(n.right)?.let {
                return Percent.addOrSubtract(eval(n.left, ctx), eval(it, ctx), n.op == '+')
            }
        }
        // Left is evaluated before right, so budget checks and any error follow left-to-right
        // order.
        val a = eval(n.left, ctx)
        val b = eval(n.right, ctx)
        return when (n.op) {
            '+' -> DecimalMath.add(a, b)
            '-' -> DecimalMath.sub(a, b)
            '×' -> DecimalMath.mul(a, b)
            '÷' -> DecimalMath.div(a, b)
            '^' -> ScientificMath.pow(a, b, ctx.budget)
            'r' -> ScientificMath.yroot(a, b, ctx.budget)
            'm' -> DecimalMath.mod(a, b)
            else -> throw IllegalStateException()
        }
    }
}
