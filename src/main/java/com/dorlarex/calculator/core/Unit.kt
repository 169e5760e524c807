/*
 * Converts values between a unit and its category's base value according to the unit's transform,
 * with toBase and fromBase undoing each other for every transform kind; a reciprocal transform
 * rejects a zero input with a CalcError instead of dividing.
 */
package com.dorlarex.calculator.core

/**
 * Example with Affine factor 5/9 and offset -32: toBase(212) = (212 − 32) × 5/9 = 100, and
 * fromBase(100) = 100 ÷ 5/9 + 32 = 212.
 */
data class Unit(
    val id: String,
    val name: String,
    val symbol: String,
    val category: Category,
    val region: Region,
    val source: String,
    val transform: Transform,
    /** True where the conversion value is approximate. */
    val approx: Boolean = false,
) {
    /** x expressed in this unit → base-of-category value. */
    @Throws(CalcError::class)
    fun toBase(x: Rational): Rational = when (val t = transform) {
        is Transform.Linear -> x * t.factor
        is Transform.Affine -> (x + t.offset) * t.factor
        is Transform.Reciprocal -> if (x.signum() == 0) throw CalcError(UnitConversions.ZERO_FUEL) else t.k / x
    }

    /** base → this-unit value. */
    @Throws(CalcError::class)
    fun fromBase(b: Rational): Rational = when (val t = transform) {
        is Transform.Linear -> b / t.factor
        is Transform.Affine -> b / t.factor - t.offset
        is Transform.Reciprocal -> if (b.signum() == 0) throw CalcError(UnitConversions.ZERO_FUEL) else t.k / b
    }
}
