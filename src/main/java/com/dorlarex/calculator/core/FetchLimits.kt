package com.dorlarex.calculator.core

/** Timeouts and body size cap for a network fetch. */
data class FetchLimits(
    val connectMs: Int = 10_000,
    val readMs: Int = 10_000,
    val totalMs: Long = 20_000,
    val maxBytes: Int = 1 shl 20,
)
