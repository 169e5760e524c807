/*
 * Turns calculator input text into a Node tree in two passes. tokenize scans characters into Token
 * values, folding symbol variants such as '*' and '×' into one operator character. A ParserCursor
 * then walks that list by recursive descent, each level calling the next tighter one: expr for +
 * and -, term for ×, ÷, mod and implied multiplication, unary for prefix signs and √, power for ^
 * and root, postfix, then primary. The cursor methods share one index into the token list and
 * advance it as they consume tokens. Limits on token count, nesting and literal length, and every
 * syntax fault, are raised as CalcError with one of the message constants.
 */
package com.dorlarex.calculator.core

import java.math.BigDecimal

/** Recursive-descent parser for calculator expressions. */
object ExpressionParser {

    const val TOO_LONG = "Too long: 512 parts at most"
    const val TOO_DEEP = "Too many levels: 32 at most"
    const val MISSING_NUMBER = "Missing number"
    const val MISSING_CLOSE = "Missing )"
    const val MISSING_OPERATOR = "Missing operator"
    const val EXTRA_CLOSE = "Extra )"
    const val EMPTY = "Nothing to work out"
    /** E exponent must be a plain integer of 1–5 digits after the optional sign. */
    const val BAD_EXPONENT = "EE needs a whole number after it"
    /** A single number literal longer than 1000 characters is refused. */
    const val NUMBER_TOO_LONG = "Number too long"

    /**
     * addToken checks after appending, so 512 tokens pass and the 513th throws TOO_LONG.
     */
    const val MAX_TOKENS = 512
    /**
     * Counts nested groups, function-call parentheses included, so group refuses the 33rd level.
     */
    const val MAX_DEPTH = 32
    /** Maximum characters in one number literal, exponent included. */
    const val MAX_NUMBER_CHARS = 1000

    private sealed class Token {
        data class Num(val text: String) : Token()
        data class Fn(val name: String) : Token()
        data class Const(val name: String) : Token()
        data class Op(val opChar: Char) : Token()
        object Open : Token()
        object Close : Token()
    }

    /**
     * Throws EMPTY when the source holds only whitespace. Any token left after the top-level expr
     * is an error: a stray ')' as in "2)" gives EXTRA_CLOSE, and anything else gives
     * MISSING_OPERATOR.
     */
    fun parse(src: String): Node {
        val tokens = tokenize(src)
        if (tokens.isEmpty()) throw CalcError(EMPTY)
        val p = ParserCursor(tokens)
        val node = p.expr(0)
        if (p.index < tokens.size) {
            throw CalcError(if (tokens[p.index] == Token.Close) EXTRA_CLOSE else MISSING_OPERATOR)
        }
        return node
    }

    /**
     * True only for a number node, so π, Ans and a signed value such as -2, which parses as a
     * Unary node, are not literals.
     */
    fun isLiteral(n: Node): Boolean = n is Node.Number

    /** Literal text -> exact decimal. */
    internal fun literal(text: String): BigDecimal = BigDecimal(text)

    /**
     * The mutable index is the only state. Each method leaves it just past what it consumed, and
     * peek returns null once the list is used up.
     */
    private class ParserCursor(private val tokens: List<Token>) {
        var index = 0
        fun peek(): Token? = tokens.getOrNull(index)

        // Left-associative loop: "5-2-1" builds Binary('-', Binary('-', 5, 2), 1), which is 2.
        fun expr(depth: Int): Node {
            var node = term(depth)
            while (true) {
                val op = peek() as? Token.Op ?: break
                if (op.opChar != '+' && op.opChar != '-') break
                index++
                node = Node.Binary(op.opChar, node, term(depth))
            }
            return node
        }

        // These tokens can begin a new operand without an operator. A bare number is left out, so
        // "2 3" is an error rather than 23 or 6.
        private fun startsImplied(tok: Token?): Boolean = when (tok) {
            is Token.Const, is Token.Fn, Token.Open -> true
            is Token.Op -> tok.opChar == '\u221A'
            else -> false
        }

        // When the next token starts an operand, index is not advanced, because that token belongs
        // to the right side; so "2π", "3(4)" and "2sin(0)" become multiplications.
        fun term(depth: Int): Node {
            var node = unary(depth)
            while (true) {
                val tok = peek()
                val ch = (tok as? Token.Op)?.opChar
                if (ch == '\u00D7' || ch == '\u00F7' || ch == 'm') {
                    index++
                    node = Node.Binary(ch, node, unary(depth))
                } else if (startsImplied(tok)) {
                    node = Node.Binary('\u00D7', node, unary(depth))
                } else if (tok is Token.Num) {
                    // A number straight after a complete operand, as in "π 2" or "(1)2", has no
                    // operator joining them.
                    throw CalcError(MISSING_OPERATOR)
                } else break
            }
            return node
        }

        // Prefix signs recurse, so "--3" nests two Unary nodes, and a leading '+' adds no node.
        // They sit above power, so "-2^2" is -(2^2) = -4.
        fun unary(depth: Int): Node {
            val ch = (peek() as? Token.Op)?.opChar
            if (ch == '-') { index++; return Node.Unary('-', unary(depth)) }
            if (ch == '+') { index++; return unary(depth) }
            if (ch == '\u221A') { index++; return Node.Unary('\u221A', unary(depth)) }
            return power(depth)
        }

        // The right side is parsed with unary, which reaches power again. So "2^3^2" groups as
        // 2^(3^2) = 512, and "2^-1" is accepted.
        fun power(depth: Int): Node {
            val base = postfix(depth)
            val ch = (peek() as? Token.Op)?.opChar
            if (ch == '^' || ch == 'r') {
                index++
                return Node.Binary(ch, base, unary(depth))
            }
            return base
        }

        // Postfix operators chain, so "3!²" gives Postfix('²', Postfix('!', 3)). They bind tighter
        // than ^, so "2^3!" raises 2 to 3!.
        fun postfix(depth: Int): Node {
            var node = primary(depth)
            while (true) {
                val ch = (peek() as? Token.Op)?.opChar ?: break
                if (ch == '%' || ch == '!' ||
                    ch == '\u00B2' || ch == '\u00B9'
                ) {
                    index++
                    node = Node.Postfix(ch, node)
                } else break
            }
            return node
        }

        // The token is consumed before dispatch, so for '(' or a function name the index already
        // points past it.
        fun primary(depth: Int): Node {
            val tok = peek() ?: throw CalcError(MISSING_NUMBER)
            index++
            return when (tok) {
                is Token.Num -> Node.Number(tok.text)
                is Token.Const -> Node.Const(tok.name)
                Token.Open -> group(depth)
                is Token.Fn -> {
                    // A function name must be followed directly by '(', so "sin 30" fails with
                    // "sin needs (".
                    if (peek() != Token.Open) throw CalcError(tok.name + " needs (")
                    index++
                    Node.Call(tok.name, group(depth))
                }
                Token.Close -> throw CalcError(MISSING_NUMBER)
                is Token.Op -> throw CalcError(MISSING_NUMBER)
            }
        }

        // Entered with the '(' already consumed. Rejects "()" as a missing number and consumes the
        // matching ')' only after the inner expression.
        private fun group(depth: Int): Node {
            if (depth + 1 > MAX_DEPTH) throw CalcError(TOO_DEEP)
            if (peek() == Token.Close) throw CalcError(MISSING_NUMBER)
            val inner = expr(depth + 1)
            if (peek() != Token.Close) throw CalcError(MISSING_CLOSE)
            index++
            return inner
        }
    }

    private fun tokenize(src: String): List<Token> {
        val out = ArrayList<Token>()
        var i = 0
        while (i < src.length) {
            val c = src[i]
            when {
                c.isWhitespace() -> i++
                c.isDigit() || c == '.' -> {
                    val start = i
                    var dots = 0
                    while (i < src.length && (src[i].isDigit() || src[i] == '.')) {
                        if (src[i] == '.') dots++
                        i++
                    }
                    // Rejects "1.2.3" and a lone ".", but lets "5." and ".5" through.
                    if (dots > 1 || (i - start == 1 && src[start] == '.')) {
                        throw CalcError(MISSING_NUMBER)
                    }
                    // Only uppercase E continues a literal. "2e" ends the number at 2, then e
                    // becomes a constant that term multiplies in.
                    if (i < src.length && src[i] == 'E') {
                        i++
                        if (i < src.length && (src[i] == '-' || src[i] == '\u2212' || src[i] == '+')) i++
                        val digitStart = i
                        while (i < src.length && src[i].isDigit()) i++
                        if (i == digitStart || i - digitStart > 5) throw CalcError(BAD_EXPONENT)
                    }
                    // Refuse an overly long number literal; the token cap does not bound a single literal.
                    if (i - start > MAX_NUMBER_CHARS) throw CalcError(NUMBER_TOO_LONG)
                    // A U+2212 exponent sign becomes ASCII '-' before the text reaches literal.
                    addToken(out, Token.Num(src.substring(start, i).replace('\u2212', '-')))
                }
                c == '(' -> { addToken(out, Token.Open); i++ }
                c == ')' -> { addToken(out, Token.Close); i++ }
                c == '+' -> { addToken(out, Token.Op('+')); i++ }
                c == '-' || c == '\u2212' -> { addToken(out, Token.Op('-')); i++ }
                c == '*' || c == '\u00D7' -> { addToken(out, Token.Op('\u00D7')); i++ }
                c == '/' || c == '\u00F7' -> { addToken(out, Token.Op('\u00F7')); i++ }
                c == '^' -> { addToken(out, Token.Op('^')); i++ }
                c == '%' -> { addToken(out, Token.Op('%')); i++ }
                c == '!' -> { addToken(out, Token.Op('!')); i++ }
                c == '\u00B2' -> { addToken(out, Token.Op('\u00B2')); i++ }
                // The two-character inverse mark becomes the postfix '¹' token, and the root mark
                // below becomes the binary 'r' token handled in power.
                src.startsWith("\u207B\u00B9", i) -> { addToken(out, Token.Op('\u00B9')); i += 2 }
                src.startsWith("\u02B8\u221A", i) -> { addToken(out, Token.Op('r')); i += 2 }
                c == '\u221A' -> { addToken(out, Token.Op('\u221A')); i++ }
                c == '\u03C0' -> { addToken(out, Token.Const("\u03C0")); i++ }
                // Only lowercase "mod" is an operator, while a lone uppercase M is a constant.
                src.startsWith("mod", i) -> { addToken(out, Token.Op('m')); i += 3 }
                src.startsWith("Ans", i) -> { addToken(out, Token.Const("Ans")); i += 3 }
                c == 'M' -> { addToken(out, Token.Const("M")); i++ }
                else -> {
                    // The first match wins, so "log2" must stay before "log", or "log2(8)" would
                    // read as log followed by the number 2.
                    val fn = FUNCTIONS.firstOrNull { src.startsWith(it, i) }
                    when {
                        fn != null -> { addToken(out, Token.Fn(fn)); i += fn.length }
                        c == 'e' -> { addToken(out, Token.Const("e")); i++ }
                        else -> {
                            // Reports the run of letters starting here, or the single character
                            // when it is not a letter, giving for example "Unknown: x" or
                            // "Unknown: #".
                            var end = i
                            while (end < src.length && src[end].isLetter()) end++
                            throw CalcError("Unknown: ${src.substring(i, maxOf(end, i + 1))}")
                        }
                    }
                }
            }
        }
        return out
    }

    private fun addToken(out: ArrayList<Token>, tok: Token) {
        out.add(tok)
        if (out.size > MAX_TOKENS) throw CalcError(TOO_LONG)
    }

    /** "asin" etc. must precede "sin" (first-match scan). */
    val FUNCTIONS = listOf("asin", "acos", "atan", "sin", "cos", "tan", "log2", "log", "ln", "abs")
}
