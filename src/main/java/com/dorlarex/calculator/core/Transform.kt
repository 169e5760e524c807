package com.dorlarex.calculator.core

/**
 * Sealed, so each when over a transform must handle all three forms.
 */
sealed class Transform {
    /** base = x × factor. */
    data class Linear(val factor: Rational) : Transform()

    /** base = (x + offset) × factor. */
    data class Affine(val factor: Rational, val offset: Rational) : Transform()

    /** base = k / x; the inverse has the same form. */
    data class Reciprocal(val k: Rational) : Transform()
}
