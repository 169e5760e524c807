/*
 * Keeps fixed user-facing message text as compile-time constants, so other code can refer to each
 * message by name instead of repeating the string.
 */
package com.dorlarex.calculator.core

// Plain-language error messages for the engine to throw.
object Errors {
    const val DIVIDE_BY_ZERO = "Can't divide by 0"
    const val ROOT_ZERO = "Root index can't be 0"
    const val LOG_DOMAIN = "Needs a number above 0"
    const val TRIG_DOMAIN = "Needs a number from -1 to 1"
    const val ANGLE_TOO_LARGE = "Angle too large for radians"
    const val FACTORIAL = "Factorial needs a whole number, 0 to 500"
    const val TOO_LARGE = "Too large"
    const val TOO_SMALL = "Too small"
    const val NOT_REAL = "Not a real number"
    const val UNDEFINED = "Undefined"
    /**
     * TIMEOUT and CANCELLED describe a stopped evaluation rather than a math domain problem.
     */
    const val TIMEOUT = "Took too long"
    const val CANCELLED = "Cancelled"
}
