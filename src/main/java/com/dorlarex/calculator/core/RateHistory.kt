package com.dorlarex.calculator.core

import java.math.BigDecimal
import java.math.MathContext
import java.time.LocalDate
import java.util.TreeMap

/**
 * Historical rates by day, kept as exact decimals and quoted per 1 EUR.
 */
class RateHistory(
    val days: TreeMap<LocalDate, Map<String, BigDecimal>> = TreeMap(),
) {

    /** EUR is the base of the stored rates: 1 EUR = 1 EUR. */
    private fun rate(day: Map<String, BigDecimal>, code: String): BigDecimal? =
        if (code == "EUR") BigDecimal.ONE else day[code]

    /**
     * On a date clash putAll replaces that day's whole map; codes only in the older map are
     * dropped.
     */
    fun merge(more: Map<LocalDate, Map<String, BigDecimal>>) {
        days.putAll(more)
    }

    val first: LocalDate? get() = days.firstEntry()?.key
    val last: LocalDate? get() = days.lastEntry()?.key

    /**
     * Cross-rates from [from] to [to] for each day on or after [since]:
     * units of [to] per one unit of [from].
     *
     * Days lacking either quote are skipped, not interpolated.
     */
    fun series(from: String, to: String, since: LocalDate): List<Pair<LocalDate, Double>> {
        return days.tailMap(since, true).mapNotNull { (date, day) ->
            val inEUR = rate(day, from) ?: return@mapNotNull null
            val outEUR = rate(day, to) ?: return@mapNotNull null
            // Cross-rate through EUR: USD 1.10 and GBP 0.85 per EUR give 0.85/1.10 ≈ 0.7727 GBP
            // per USD. DECIMAL64 keeps non-terminating quotients from throwing.
            date to outEUR.divide(inEUR, MathContext.DECIMAL64).toDouble()
        }
    }

    companion object {
        /**
         * Reduce a series to [n] evenly spaced samples, always keeping the oldest.
         */
        fun thin(s: List<Pair<LocalDate, Double>>, n: Int): List<Pair<LocalDate, Double>> {
            if (s.size <= n) return s
            val step = s.size.toDouble() / n
            // Takes the last index of each step, so the newest entry is always kept: size 10, n 4
            // picks 1, 4, 6, 9.
            val out = (0 until n).map { s[minOf(s.size - 1, ((it + 1) * step).toInt() - 1)] }
            // The oldest is prepended when missed, so the result can hold n + 1 entries.
            return if (out.first() != s.first()) listOf(s.first()) + out else out
        }
    }
}
