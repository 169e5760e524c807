package com.dorlarex.ui

/** The app's icons. Those that stand alone on a button carry a short [word]. */
enum class Icon(val word: String? = null) {
    CALCULATOR,
    CURRENCY,
    UNITS,
    SETTINGS("SET"),
    COPY("COPY"),
    BACKSPACE("DEL"),
    SWAP("SWAP"),
    CHEVRON_DOWN,
    SEARCH,
    REFRESH,
}
