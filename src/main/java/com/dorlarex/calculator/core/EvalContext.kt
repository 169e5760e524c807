package com.dorlarex.calculator.core

// The settings and state one evaluation needs.
class EvalContext(
    val angle: Angle = Angle.DEG,
    val ans: Num? = null,
    val memory: Num = Num.ZERO,
    val budget: Budget = Budget.NONE,
)
