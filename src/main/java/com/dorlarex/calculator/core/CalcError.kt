package com.dorlarex.calculator.core

/** The engine's error: its message is the plain-language text the pages show. */
class CalcError(message: String) : Exception(message)
