package com.dorlarex.calculator.core

/** The kinds of unit, in the order of the conversion tables, with the title the pages show. */
enum class Category(val title: String) {
    LENGTH("Length"),
    AREA("Area"),
    VOLUME("Volume"),
    MASS("Mass"),
    TEMPERATURE("Temperature"),
    SPEED("Speed"),
    TIME("Time"),
    DATA("Data"),
    PRESSURE("Pressure"),
    ENERGY("Energy"),
    POWER("Power"),
    FUEL("Fuel economy"),
    ANGLE("Angle"),
    COOKING("Cooking"),
}
