package com.dorlarex.calculator.core

import java.math.BigDecimal
import java.time.LocalDate
import java.util.TreeMap

/**
 * The versioned history file format:
 *
 * ```
 * bookedcalculator-history 1
 * 2026-07-04 EUR=0.924691 NOK=10.58765 USD=1
 * end 1
 * ```
 *
 * Rules: the `end N` line counts the date lines and catches truncated
 * writes; codes are written in sorted order so the output is stable.
 * Anything that fails to parse yields null.
 */
object HistoryCodec {
    private const val HEADER = "bookedcalculator-history 1"

    fun encode(history: RateHistory): String {
        val sb = StringBuilder(HEADER).append('\n')
        for ((date, rates) in history.days) {
            sb.append(date)
            for ((code, rate) in rates.toSortedMap()) {
                sb.append(' ').append(code).append('=').append(rate.toPlainString())
            }
            sb.append('\n')
        }
        sb.append("end ").append(history.days.size).append('\n')
        return sb.toString()
    }

    fun decode(text: String): RateHistory? = try {
        val lines = text.split('\n').filter { it.isNotEmpty() }
        require(lines.size >= 2 && lines[0] == HEADER && lines.last().startsWith("end "))
        val dateLines = lines.subList(1, lines.size - 1)
        require(dateLines.size == lines.last().removePrefix("end ").toInt())
        val days = TreeMap<LocalDate, Map<String, BigDecimal>>()
        for (line in dateLines) {
            val parts = line.split(' ')
            val date = LocalDate.parse(parts[0])
            val rates = parts.drop(1).associate {
                it.substringBefore('=') to BigDecimal(it.substringAfter('='))
            }
            days[date] = rates
        }
        RateHistory(days)
    } catch (e: Exception) {
        null
    }
}
