package com.dorlarex.calculator.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Rendering of tape records into formats other software can ingest.
 *
 * The text form is for reading: timestamped, one record per block. The CSV
 * form is for analysis in a spreadsheet.
 */
object TapeExport {

    // Timestamps are shown to the minute in the given zone.
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /**
     * [sep] is applied to the expression and the result.
     */
    fun text(
        records: List<TapeRecord>, sep: Separators,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = buildString {
        records.forEach { r ->
            val shown = Display.text(r.value, sep)
            append(stamp.format(Instant.ofEpochMilli(r.createdMillis).atZone(zone)))
            append("  ")
            append(Display.expression(r.expression, sep)).append(" = ").append(shown)
            if (r.label.isNotEmpty()) append("  (").append(r.label).append(')')
            if (r.pinned) append("  pinned")
            append('\n')
            if (r.detail.isNotEmpty()) append("    ").append(r.detail).append('\n')
        }
    }

    fun csv(
        records: List<TapeRecord>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = buildString {
        append("time,kind,expression,result,exact,angle,rule,label,pinned,detail\r\n")
        records.forEach { r ->
            append(cell(stamp.format(Instant.ofEpochMilli(r.createdMillis).atZone(zone)))).append(',')
            append(r.kind.name.lowercase()).append(',')
            // Free-text columns pass through escapeFormula() before quoting.
            append(cell(escapeFormula(r.expression))).append(',')
            append(cell(r.result)).append(',')
            append(if (r.exact) "yes" else "").append(',')
            append(r.angle.name).append(',')
            append(r.ruleVersion).append(',')
            append(cell(escapeFormula(r.label))).append(',')
            append(if (r.pinned) "yes" else "").append(',')
            append(cell(escapeFormula(r.detail))).append("\r\n")
        }
    }

    /** Prefixes an apostrophe when the first character is one of the listed ones. */
    private fun escapeFormula(s: String) =
        if (s.isNotEmpty() && s[0] in "=+-@\t\r") "'$s" else s

    private fun cell(s: String): String = if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' })
        "\"" + s.replace("\"", "\"\"") + "\"" else s
}
