package com.dorlarex.calculator.core

/** Regional groupings of units, each with a display label; [OTHER] has none. */
enum class Region(val label: String) {
    US("US"),
    IMPERIAL("Imperial"),
    US_IMPERIAL("US and imperial"),
    METRIC("Metric"),
    DECIMAL("Decimal"),
    BINARY("Binary"),
    /**
     * The label is empty, so any display of it must cope with a blank string.
     */
    OTHER(""),
}
