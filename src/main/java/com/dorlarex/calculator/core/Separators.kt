package com.dorlarex.calculator.core

import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * The two number marks: which one ends the integer part, and which one
 * (if any) groups thousands.
 */
data class Separators(
    val decimal: Char = '.',
    val group: Char? = ',',
) {
    companion object {
        val US = Separators(decimal = '.', group = ',')

        fun of(locale: Locale): Separators {
            val symbols = DecimalFormatSymbols.getInstance(locale)
            return Separators(
                decimal = symbols.decimalSeparator,
                group = symbols.groupingSeparator.takeIf { it != symbols.decimalSeparator },
            )
        }
    }
}
