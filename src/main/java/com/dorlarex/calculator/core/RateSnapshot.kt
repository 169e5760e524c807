package com.dorlarex.calculator.core

import java.math.BigDecimal
import java.time.LocalDate

/**
 * A snapshot of reference rates, expressed as exact decimals.
 */
data class RateSnapshot(
    val date: LocalDate,
    /** ISO4217 code → BigDecimal "CODE per 1 EUR". */
    val rates: Map<String, BigDecimal>,
    val fetchedAtMillis: Long,
    /** Where the rates came from. */
    val source: String = "ECB",
) {
    /**
     * EUR is the base, so it counts as available even with no EUR key in rates, matching rate
     * returning ONE.
     */
    fun has(code: String) = if (code == "EUR") true else rates.containsKey(code)

    /** Rate of a code per 1 EUR. Throws [CalcError] for unknown codes. */
    @Throws(CalcError::class)
    fun rate(code: String): BigDecimal =
        if (code == "EUR") BigDecimal.ONE
        else rates[code] ?: throw CalcError("No rate for $code")

    /** Sorted list of available codes, EUR included. */
    val codes: List<String> get() = (rates.keys + "EUR").sorted()
}
