package com.dorlarex.calculator.core

import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId

/**
 * Fetches the ECB reference feed and, only once it has parsed cleanly end to end, stores it.
 *
 * Parsing everything before writing anything means a feed that fails to parse never
 * replaces the stored snapshot.
 *
 * Parsed days are also merged into [history] when one is given.
 */
class RateUpdater(
    private val fetcher: FeedFetcher,
    private val store: SnapshotFile,
    private val now: () -> Long,
    private val todayInFrankfurt: () -> LocalDate,
    private val history: HistoryFile? = null,
) {

    sealed class Outcome {

        data class Updated(val snapshot: RateSnapshot) : Outcome()

        /**
         * kept is whatever the store still holds when the update gives up, and may be null.
         */
        data class Failed(val reason: String, val kept: RateSnapshot?) : Outcome()
    }

    fun update(): Outcome {
        val bytes = try {
            fetcher.fetch(FEED_URL)
        } catch (caught: IOException) {
            // Any previously stored snapshot is handed back so the caller can keep showing it
            // after a failed fetch.
            return Outcome.Failed(caught.message ?: "No connection", store.read())
        }

        val days = try {
            EcbParser.parseDays(bytes, todayInFrankfurt(), now())
        } catch (invalid: EcbParser.Invalid) {
            return Outcome.Failed(invalid.message ?: "Bad feed", store.read())
        }
        // The last parsed day becomes the stored snapshot. An empty list would throw
        // NoSuchElementException here, which neither catch above handles.
        val snapshot = days.last()

        // Merged before the snapshot file is touched. A history write that throws must not
        // undo a feed that already validated, so it is contained rather than allowed to fail
        // the update.
        history?.let { file ->
            runCatching {
                val archive = file.read()
                // Days are keyed by date. If a date repeats, associate keeps the later entry.
                archive.merge(days.associate { it.date to it.rates })
                file.write(archive)
            }
        }

        // Written last, after everything else has succeeded.
        return try {
            store.write(snapshot)
            Outcome.Updated(snapshot)
        } catch (caught: IOException) {
            // The history merge above may already have succeeded, even though the new snapshot was
            // not saved.
            Outcome.Failed("Could not save the rates", store.read())
        }
    }

    companion object {

        /** The 90-day ECB feed. */
        const val FEED_URL = "https://www.ecb.europa.eu/stats/eurofxref/eurofxref-hist-90d.xml"

        /** The full ECB history archive, zipped. Not fetched here. */
        const val HISTORY_URL = "https://www.ecb.europa.eu/stats/eurofxref/eurofxref-hist.zip"

        /** The ECB publishes against Frankfurt local time, not the phone's. */
        val FRANKFURT: ZoneId = ZoneId.of("Europe/Berlin")
    }
}
