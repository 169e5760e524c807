package com.dorlarex.calculator.core

import java.math.BigDecimal
import java.time.LocalDate

/** A manually set rate and the date it was set on. */
data class ManualRate(val from: String, val to: String, val rate: BigDecimal, val setOn: LocalDate)
