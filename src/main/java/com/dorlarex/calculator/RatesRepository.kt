package com.dorlarex.calculator

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.dorlarex.calculator.core.EcbHistoryZip
import com.dorlarex.calculator.core.FeedFetcher
import com.dorlarex.calculator.core.FxMath
import com.dorlarex.calculator.core.HistoryFile
import com.dorlarex.calculator.core.HttpsFeedFetcher
import com.dorlarex.calculator.core.ManualRate
import com.dorlarex.calculator.core.RateHistory
import com.dorlarex.calculator.core.RateSnapshot
import com.dorlarex.calculator.core.RateUpdater
import com.dorlarex.calculator.core.SnapshotFile
import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import java.util.concurrent.Executors

/**
 * Holds the exchange rates: the snapshot on disk, the rate history, when the last update
 * worked or why it failed, and manual rates. Downloads run on a background thread and
 * report back on the main thread.
 */
class RatesRepository(private val ctx: Context, private val fetcher: FeedFetcher = HttpsFeedFetcher()) {

    /**
     * This store holds the last success and failure, the auto-update flag, the full-history time
     * and the manual rates.
     */
    private val prefs = ctx.getSharedPreferences("rates", Context.MODE_PRIVATE)
    /**
     * The snapshot and the history share one directory under noBackupFilesDir, so neither is
     * restored from a backup.
     */
    private val store = SnapshotFile(File(ctx.noBackupFilesDir, "rates"))
    private val historyFile = HistoryFile(File(ctx.noBackupFilesDir, "rates"))
    private var cached: RateSnapshot? = null
    /**
     * This flag is kept apart from cached so that a missing snapshot (null) is read from disk
     * once, not on every call.
     */
    private var loaded = false

    var history: RateHistory? = null
        private set
    var gettingHistory = false
        private set
    var historyFailure: String? = null
        private set

    /**
     * One thread runs downloads and history reads and writes one at a time, in order. As a daemon
     * it does not keep the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "rates").apply { isDaemon = true } }
    /**
     * Results are posted here so the state fields change only on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    var updating = false
        private set

    /** The stored rate table, read from disk on first use. */
    fun snapshot(): RateSnapshot? {
        if (!loaded) {
            cached = store.read()
            loaded = true
        }
        return cached
    }

    /** For tests only: put a table in directly. */
    fun saveForTest(s: RateSnapshot, h: RateHistory? = null) {
        cached = s
        loaded = true
        if (h != null) history = h
    }

    /** Reads the stored longer history off the interface thread. */
    fun loadHistory(done: () -> Unit) {
        // When the history is already loaded, done runs at once on the caller's thread.
        if (history != null) { done(); return }
        io.execute {
            val h = historyFile.read()
            main.post {
                // A download that finished in the meantime may have set history, and the older
                // file read must not replace it.
                if (history == null) history = h
                done()
            }
        }
    }

    /**
     * Downloads the whole ECB history and merges it into the stored history. On failure
     * the reason is kept and the stored table stays as it was.
     */
    fun fetchFullHistory(done: () -> Unit) {
        // A call made while a download runs returns without ever calling done.
        if (gettingHistory) return
        gettingHistory = true
        historyFailure = null
        io.execute {
            var fetched: RateHistory? = null
            var failure: String? = null
            try {
                val bytes = fetcher.fetch(RateUpdater.HISTORY_URL)
                val today = LocalDate.now(RateUpdater.FRANKFURT)
                val h = EcbHistoryZip.parse(bytes, today)
                // Merging into the stored history keeps days the download lacks.
                val merged = historyFile.read()
                merged.merge(h)
                fetched = merged
                historyFile.write(merged)
                prefs.edit().putLong("fullHistory", System.currentTimeMillis()).apply()
            } catch (t: Exception) {
                // An exception without a message is reported as "No connection".
                failure = t.message ?: "No connection"
            }
            main.post {
                gettingHistory = false
                if (fetched != null) history = fetched
                historyFailure = failure
                done()
            }
        }
    }

    /**
     * Any stored time counts, even 0; only the -1 default means it never succeeded.
     */
    val hasFullHistory: Boolean
        get() = prefs.getLong("fullHistory", -1L) >= 0L

    val lastSuccessMillis: Long?
        get() = prefs.getLong("success", -1L).takeIf { it >= 0 }

    val lastFailure: String?
        get() = prefs.getString("failure", null)

    /** On by default. */
    var autoUpdate: Boolean
        get() = prefs.getBoolean("auto", true)
        set(v) {
            prefs.edit().putBoolean("auto", v).apply()
        }

    fun onWifi(): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Wi-Fi or a wired connection counts; the mobile network does not.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /** Starts an update on opening if FxMath allows it; returns whether one was started. */
    fun maybeUpdateOnOpen(done: () -> Unit): Boolean {
        val go = !updating && FxMath.shouldUpdateOnOpen(autoUpdate, onWifi(), lastSuccessMillis, System.currentTimeMillis())
        if (go) update(done)
        return go
    }

    /** Downloads the latest rates and records success or the reason for failure. */
    fun update(done: () -> Unit) {
        // A repeated call is ignored while an update runs, and its done is never called.
        if (updating) return
        updating = true
        val updater = RateUpdater(fetcher, store, { System.currentTimeMillis() },
            { LocalDate.now(RateUpdater.FRANKFURT) }, historyFile)
        io.execute {
            val outcome = updater.update()
            main.post {
                updating = false
                when (outcome) {
                    is RateUpdater.Outcome.Updated -> {
                        cached = outcome.snapshot
                        loaded = true
                        // Both files may have changed; the next look re-reads them.
                        history = null
                        // Success clears the stored failure. A failure leaves the last success
                        // time in place, so both can be shown.
                        prefs.edit().putLong("success", System.currentTimeMillis()).remove("failure").apply()
                    }
                    is RateUpdater.Outcome.Failed ->
                        prefs.edit().putString("failure", outcome.reason).apply()
                }
                done()
            }
        }
    }

    // ---- Manual rates ----------------------------------------------------------------
    // Stored per pair, in either direction (one rate is both ways), each carrying the date
    // it was set.
    private fun key(a: String, b: String) = "manual:" + listOf(a, b).sorted().joinToString(":")

    /**
     * The key sorts the pair, so (USD, EUR) and (EUR, USD) both read "manual:EUR:USD".
     */
    fun manual(a: String, b: String): ManualRate? {
        val s = prefs.getString(key(a, b), null) ?: return null
        val p = s.split("|")
        // The value is "from|to|rate|ISO date". Missing fields or a bad number or date give null
        // rather than an exception.
        return runCatching { ManualRate(p[0], p[1], BigDecimal(p[2]), LocalDate.parse(p[3])) }.getOrNull()
    }

    fun setManual(m: ManualRate) {
        // toPlainString writes plain digits, e.g. 0.0000001 rather than 1E-7.
        prefs.edit().putString(key(m.from, m.to), "${m.from}|${m.to}|${m.rate.toPlainString()}|${m.setOn}").apply()
    }

    fun removeManual(a: String, b: String) {
        prefs.edit().remove(key(a, b)).apply()
    }

    /** Every currency that has a manual rate set. */
    fun manualCodes(): Set<String> =
        prefs.all.keys.filter { it.startsWith("manual:") }
            .flatMap { it.removePrefix("manual:").split(":") }.toSet()
}
