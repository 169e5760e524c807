package com.dorlarex.calculator.core

import java.util.Currency

/** The number of decimals a currency's amounts carry (ISO 4217 minor units). */
object MinorUnits {
    /** 2 where Java has no figure for the code or doesn't know it. */
    fun of(code: String): Int =
        runCatching { Currency.getInstance(code).defaultFractionDigits }.getOrNull()?.takeIf { it >= 0 } ?: 2
}
