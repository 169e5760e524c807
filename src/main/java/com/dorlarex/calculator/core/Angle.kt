package com.dorlarex.calculator.core

/** The unit trig functions read and give their angles in. */
enum class Angle { DEG, RAD }
