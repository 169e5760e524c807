package com.dorlarex.calculator.core

import java.math.BigDecimal
import java.time.LocalDate

/*
 * Canonical cache format for a RateSnapshot.
 *
 * The format is line-oriented: entries sort by ISO code and are each emitted
 * in BigDecimal's canonical toPlainString() form, so re-emitting a decoded
 * snapshot is byte-identical.
 *
 * Decoding is strict: any deviation returns null rather than a guess, and a
 * snapshot whose declared rows do not match its list is rejected even if every
 * line otherwise parses.
 */
object SnapshotCodec {

    private const val HEADER = "bookedcalculator-rates 1"

    fun encode(s: RateSnapshot): String = buildString {
        append(HEADER).append('\n')
        append("source ").append(s.source).append('\n')
        append("date ").append(s.date).append('\n')
        append("fetched ").append(s.fetchedAtMillis).append('\n')
        for ((code, rate) in s.rates.toSortedMap()) {
            append(code).append(' ').append(rate.toPlainString()).append('\n')
        }
        append("end ").append(s.rates.size).append('\n')
    }

    /** Null for any malformation, including an unparseable date or number. */
    fun decode(text: String): RateSnapshot? = try {
        var lines = text.split('\n').filter { it.isNotEmpty() }
        require(lines.size >= 5 && lines[0] == HEADER)
        val source = lines[1].removePrefix("source ").also { require(lines[1].startsWith("source ")) }
        val date = LocalDate.parse(lines[2].removePrefix("date "))
        val fetchedAt = lines[3].removePrefix("fetched ").toLong()
        val tail = lines.last()
        require(tail.startsWith("end "))
        val declared = tail.removePrefix("end ").toInt()
        lines = lines.subList(4, lines.size - 1)
        require(lines.size == declared && declared > 0)
        val rates = LinkedHashMap<String, BigDecimal>()
        for (line in lines) {
            val tok = line.split(' ')
            require(tok.size == 2)
            val code = tok[0]
            val rate = BigDecimal(tok[1])
            require(
                code.length == 3 && rate.signum() > 0 &&
                    !rates.containsKey(code)
            )
            rates[code] = rate
        }
        RateSnapshot(date, rates, fetchedAt, source)
    } catch (e: Exception) {
        null
    }
}
