package com.dorlarex.calculator.core

import java.math.BigDecimal

/**
 * Turns typed or pasted text into canonical ASCII decimal strings, and rejects
 * numbers whose separators do not fit the given [Separators] with a specific
 * reason.
 *
 * Canonical output is ASCII `digits[.digits]`, so BigDecimal parsing stays
 * trivial downstream. Rejections come back as [Rejected] with a message meant
 * to be shown to the user.
 */
object NumberInput {

    /** Thrown when the text is not a clear number. */
    class Rejected(message: String) : Exception(message)

    /**
     * Characters that may separate digit groups or decimals in pasted text,
     * including non-breaking, thin non-breaking spaces and apostrophes.
     */
    private fun isSep(c: Char, sep: Separators) =
        c == '.' || c == ',' || c == sep.decimal || sep.group?.let { c == it } == true
            || c == '\u00A0' || c == '\u202F' || c == '\''

    /**
     * Normalizes pasted text: runs of digits are canonicalized with [number],
     * whitespace is dropped and operator characters are mapped to the
     * calculator's symbols. Only punctuation directly between two digits is
     * treated as part of a number.
     */
    fun normalizePaste(text: String, sep: Separators): String {
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val character = text[i]
            // Only the next character is checked, so a separator starts a number only when a digit
            // follows it, as in ".5".
            val adjacentDigit = i + 1 < text.length && text[i + 1].isDigit()
            val starts = character.isDigit() ||
                ((character == sep.decimal || character == '.' || character == ',') &&
                    adjacentDigit)
            if (starts) {
                var end = i
                while (end < text.length) {
                    when {
                        text[end].isDigit() -> end += 1
                        // A separator joins the run only when a digit follows it, so in "5." the
                        // trailing dot stays plain text.
                        isSep(text[end], sep) && end + 1 < text.length &&
                            text[end + 1].isDigit() -> end += 1
                        else -> break
                    }
                }
                // A Rejected thrown by number propagates and aborts the whole paste.
                out.append(number(text.substring(i, end), sep))
                i = end
                continue
            }
            val normalized = when (character) {
                '\t', '\n', '\r', ' ', '\u00A0' -> ""
                '*' -> "\u00D7"
                'x', 'X' -> "\u00D7"
                '/' -> "\u00F7"
                '-', '\u2013' -> "\u2212"
                '\u202F' -> ""
                else -> character.toString()
            }
            out.append(normalized)
            i += 1
        }
        return out.toString()
    }

    fun number(run: String, sep: Separators): String {
        val others = run.filterNot {
            it.isDigit() || it == sep.decimal || sep.group?.let { _ -> it == sep.group } == true
        }
        // A separator that is neither sep.decimal nor sep.group, such as an apostrophe or thin
        // space, is rejected here rather than guessed.
        if (others.isNotEmpty())
            throw Rejected("Unclear number $run: use ${sep.decimal} for decimals")

        val decimalAt = run.indexOf(sep.decimal)
        val decimalSeparators = run.count { it == sep.decimal }
        if (decimalSeparators > 1)
            throw Rejected("Unclear number $run: more than one ${sep.decimal}")

        var integer = if (decimalAt < 0) run else run.substring(0, decimalAt)
        val fraction = if (decimalAt < 0) "" else run.substring(decimalAt + 1)
        // A group separator after the decimal one, as in "1.234,5" with decimal '.', is ambiguous.
        if (sep.group != null && fraction.contains(sep.group))
            throw Rejected("Unclear number $run: use ${sep.decimal} for decimals")

        // Group separators are only accepted in well-formed thousands groups.
        if (sep.group != null && integer.contains(sep.group)) {
            val groups = integer.split(sep.group)
            val first = groups.first()
            // With group ',': "1,234,567" passes; "12,34" and "1234,567" are rejected.
            val wellGrouped = first.length in 1..3 && groups.drop(1).all { it.length == 3 }
            if (!wellGrouped) throw Rejected("Unclear number $run: use ${sep.decimal} for decimals")
        }

        if (sep.group != null) {
            integer = integer.replace(sep.group.toString(), "")
        }

        // With no decimal separator only digits come back, e.g. "1,234" gives "1234".
        if (decimalAt < 0) return integer

        // A missing integer part is filled in, e.g. ".5" gives "0.5".
        return "${integer.ifEmpty { "0" }}.$fraction"
    }

    /**
     * Parse a typed/pasted amount. Blank or "-" means "nothing yet" and is
     * reported as null, not as zero. Otherwise the text must be a single
     * number, or the caller gets a [Rejected] whose message names the problem.
     */
    @Throws(Rejected::class)
    fun amount(text: String, sep: Separators): BigDecimal? {
        // normalizePaste emits U+2212 for minus, so it is folded back to '-' before parsing.
        var body = text.trim().replace('\u2212', '-')
        if (body.isEmpty() || body == "-") return null

        // One leading sign is accepted; the Unicode minus has already been folded above.
        val negative = body.startsWith("-")
        if (negative) body = body.drop(1)

        // isSep admits more than number accepts, so "1'000" with an apostrophe that is not
        // sep.group gets number's specific message instead of "Not a number".
        if (body.all { it.isDigit() || isSep(it, sep) }) {
            val canonical = number(body, sep)
            // A lone decimal mark comes back as "0.", so the digits are what is checked; with
            // none, canonical is empty or "0.".
            if (body.none { it.isDigit() }) throw Rejected("Not a number")
            // The sign is applied after parsing because number only handles unsigned text.
            return BigDecimal(canonical).let { if (negative) it.negate() else it }
        }

        throw Rejected("Not a number")
    }
}
