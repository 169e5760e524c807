package com.dorlarex.calculator.core

/**
 * Retention for the tape.
 *
 * Unpinned history is pruned oldest first; the number of pins is limited
 * separately.
 */
object TapePolicy {
    const val MAX_RECORDS = 1_000
    const val MAX_PINNED = 100

    /** User-facing message for the pin limit. */
    const val PIN_LIMIT = "100 pinned at most"

    /**
     * Ids of the oldest unpinned records to delete so that at most
     * [MAX_RECORDS] records remain.
     *
     * Pinned rows never appear in the result, so they are exempt by
     * construction rather than by a check at each call site.
     */
    fun pruneIds(records: List<TapeRecord>): List<Long> {
        val excess = records.size - MAX_RECORDS
        if (excess <= 0) return emptyList()
        return records
            .filterNot { it.pinned }
            .sortedBy { it.id }
            .take(excess)
            .map { it.id }
    }

    /**
     * The replay form of a record's variables, joined by semicolons.
     */
    fun vars(
        ans: Num?, memory: Num?, expression: String,
    ): String = buildList<String> {
        // The last answer is recorded only when the expression uses Ans.
        if (ans != null && "Ans" in expression) add("${ans.v}")
        // Memory is recorded only when the expression mentions M.
        if (memory != null && 'M' in expression) add("${memory.v}")
    }.joinToString(";")

    fun canPin(pinnedCount: Int): Boolean = pinnedCount < MAX_PINNED
}
