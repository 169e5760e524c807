package com.dorlarex.calculator.core

/**
 * A time limit and a cancel switch for one evaluation. The engine calls [check] on the worker
 * thread while [cancel] comes from the UI thread, so the flag is volatile.
 */
class Budget private constructor(private val deadlineNanos: Long?) {

    @Volatile
    private var cancelled = false

    /** Throws [Errors.CANCELLED] once cancelled and [Errors.TIMEOUT] once the time is up. */
    @Throws(CalcError::class)
    fun check() {
        if (cancelled) throw CalcError(Errors.CANCELLED)
        if (deadlineNanos != null && System.nanoTime() - deadlineNanos > 0) throw CalcError(Errors.TIMEOUT)
    }

    /** Stops the evaluation at its next check. [NONE] is shared, so it never stops. */
    fun cancel() {
        if (this !== NONE) cancelled = true
    }

    companion object {
        /** Never stops. */
        val NONE = Budget(null)

        fun forMillis(ms: Long): Budget = Budget(System.nanoTime() + ms * 1_000_000)
    }
}
