package com.dorlarex.calculator.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.LocalDate
import java.util.TreeMap
import java.util.zip.ZipInputStream

/**
 * Reads the ECB's zipped history export: a CSV with a Date column and one
 * column per currency.
 */
object EcbHistoryZip {

    const val MAX_CSV_BYTES = 16 * 1024 * 1024

    /**
     * Reads the first zip entry as the CSV. Cells that are empty, "N/A", not a
     * number or not above zero are skipped, as are rows with an unreadable or
     * future date and rows left with no rate. Refuses the whole file only when
     * there is no rate to use at all.
     */
    fun parse(bytes: ByteArray, today: LocalDate): Map<LocalDate, Map<String, BigDecimal>> {
        val csv = ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            zip.nextEntry ?: throw EcbParser.Invalid("Empty history file")
            val out = ByteArrayOutputStream()
            val buf = ByteArray(1 shl 16)
            while (true) {
                val n = zip.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // The size is checked after each write, so the CSV can grow past the cap by at
                // most one 64 KiB read before it is refused. This bounds memory when a small zip
                // inflates to a huge CSV.
                if (out.size() > MAX_CSV_BYTES) throw EcbParser.Invalid("History file too large")
            }
            // Bytes that are not valid UTF-8 become replacement characters here instead of
            // failing.
            out.toString(Charsets.UTF_8.name())
        }
        val lines = csv.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        if (lines.isEmpty()) throw EcbParser.Invalid("Empty history file")
        // The header row names the currency of each column.
        val codes = lines[0].split(',').map { it.trim() }
        if (codes.firstOrNull() != "Date") throw EcbParser.Invalid("Not an ECB history file")

        // The TreeMap keeps days in ascending date order. A date repeated in a later row replaces
        // the earlier one.
        val days = TreeMap<LocalDate, Map<String, BigDecimal>>()
        for (line in lines.drop(1)) {
            val cells = line.split(',')
            // split always yields at least one cell, so cells[0] exists. A row whose date does not
            // parse is skipped rather than refusing the file.
            val date = runCatching { LocalDate.parse(cells[0].trim()) }.getOrNull() ?: continue
            if (date.isAfter(today)) continue
            val rates = LinkedHashMap<String, BigDecimal>()
            // Rows and header are read up to the shorter of the two.
            for (i in 1 until minOf(cells.size, codes.size)) {
                val code = codes[i]
                val cell = cells[i].trim()
                if (code.length != 3 || cell.isEmpty() || cell == "N/A") continue
                val rate = cell.toBigDecimalOrNull() ?: continue
                if (rate.signum() <= 0) continue
                rates[code] = rate
            }
            if (rates.isNotEmpty()) days[date] = rates
        }
        if (days.isEmpty()) throw EcbParser.Invalid("No rates in the history file")
        return days
    }
}
