package com.dorlarex.calculator

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.dorlarex.calculator.core.Separators
import com.dorlarex.ui.ActionRow
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.Icon
import com.dorlarex.ui.Palette
import com.dorlarex.ui.SheetHost
import com.dorlarex.ui.TabBarView
import com.dorlarex.ui.Ui
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The whole application: a header carries the title and icon actions
 * (settings lives in every header), one tab of a bottom TabBarView shows
 * at a time, and the ActionRow at its foot shows the current tab's page
 * actions.
 */
class CalculatorActivity : Activity() {

    lateinit var host: SheetHost
        private set
    lateinit var header: HeaderView
        private set
    lateinit var actions: ActionRow
        private set
    lateinit var rates: RatesRepository
        private set

    private lateinit var tabs: TabBarView
    private lateinit var content: FrameLayout

    private lateinit var pages: List<Page>
    private var tab = 0
    var resumed = false
        private set

    /** The destination stash across the async picker; a recreated activity takes it over. */
    private var pendingExport: ((Uri) -> Unit)? = null

    /**
     * Posts work onto the UI thread from the worker or I/O thread.
     */
    val main = Handler(Looper.getMainLooper())

    /** One thread beside the UI one, with a 16 MiB stack. A single worker:
     *  one bill of work at a time, in the order given. */
    val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(null, r, "calc", 16 * 1024 * 1024).apply { isDaemon = true }
    }

    /** The blocking-I/O thread. Separate from the evaluator's so an I/O
     *  wait never holds up the arithmetic, and never queues so much as
     *  one calculation behind it. */
    val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "calc-io").apply { isDaemon = true }
    }

    /** The separators the calculator types and prints with: the
     *  configuration's own first locale, through the core's reader. */
    val separators: Separators
        get() = Separators.of(resources.configuration.locales[0])

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A configuration change while the picker is open hands the stash on to this instance.
        @Suppress("UNCHECKED_CAST")
        pendingExport = lastNonConfigurationInstance as ((Uri) -> Unit)?
        Palette.apply(this)
        rates = RatesRepository(this)
        host = SheetHost(this)

        val root = Ui.vertical(this)
        header = HeaderView(this)

        // The content area takes the space between the header and the
        // bar rows; each page is added to it filling it whole.
        content = FrameLayout(this).apply { layoutParams = Ui.fill() }
        actions = ActionRow(this).apply { visibility = View.GONE }
        tabs = TabBarView(this)

        root.addView(header)
        root.addView(Ui.hairline(this))
        root.addView(content)
        root.addView(actions)
        root.addView(Ui.hairline(this))
        root.addView(tabs)
        host.setContent(root)

        // Once no sheet is open any more, the page underneath is told it
        // is on top again.
        host.setOnTopChanged { if (!host.isOpen) page().onTop() }

        // See Ui.insetForSystemBars.
        Ui.insetForSystemBars(host)

        setContentView(host)

        pages = listOf(CalcPage(this), CurrencyPage(this), UnitsPage(this))

        // The last shown tab is restored from the activity's preferences.
        val prefs = getPreferences(MODE_PRIVATE)
        // A stale saved index is clamped to a real page, e.g. 5 with three pages becomes 2.
        tab = prefs.getInt("tab", 0).coerceIn(0, pages.size - 1)
        tabs.setTabs(listOf(
            TabBarView.Tab("Calculator", Icon.CALCULATOR),
            TabBarView.Tab("Currency", Icon.CURRENCY),
            TabBarView.Tab("Units", Icon.UNITS),
        ), tab)
        tabs.setOnSelect { show(it) }
        // This runs before onResume, so resumed is still false and onShow is left to onResume.
        show(tab)
    }

    override fun onResume() {
        super.onResume()
        // Set before onShow so a show() from inside it sees the page as resumed.
        resumed = true
        page().onShow()
    }

    override fun onPause() {
        resumed = false
        page().onHide()
        // Every page saves, not only the shown one, since each keeps its own state.
        pages.forEach { it.save() }
        super.onPause()
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running calculation, while io.shutdown lets queued I/O still
        // run but accepts no new work.
        worker.shutdownNow()
        io.shutdown()
        super.onDestroy()
    }

    fun page(): Page = pages[tab]

    fun show(t: Int) {
        // Only a resumed page has had onShow, so onHide is skipped while paused; onPause has
        // already hidden it.
        if (resumed) page().onHide()
        // Sheets opened by the old page are closed so none stays over the new one.
        host.closeAll()
        tab = t
        getPreferences(MODE_PRIVATE).edit().putInt("tab", t).apply()
        // Clearing first keeps exactly one page view in the content area.
        content.removeAllViews()
        content.addView(page().view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        tabs.select(t)
        refreshChrome()
        if (resumed) page().onShow()
    }

    /** The header belongs to everything, so it is never a page's to
     *  build: the page adds its own actions, the settings icon comes
     *  after them on every page. */
    fun refreshChrome() {
        header.setTitle(page().title)
        header.clearActions()
        page().headerActions(header)
        // Added after the page's own actions, so settings is always the last icon.
        header.addIcon(Icon.SETTINGS, "Settings") { host.open(SettingsSheet(this)) }
        actions.set(*page().actions().toTypedArray())
    }

    /** Writing a file: the SAF picker, destination known before any bytes.
     *  [write] runs with the chosen Uri once the picker returns one. */
    fun createDocument(name: String, mime: String, write: (Uri) -> Unit) {
        pendingExport = write
        startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
            .putExtra(Intent.EXTRA_TITLE, name), REQ_EXPORT)
    }

    override fun onRetainNonConfigurationInstance(): Any? = pendingExport

    @Deprecated("the platform's result path; no AndroidX here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_EXPORT) {
            val write = pendingExport
            // Cleared before the call, so a later result for this request cannot reuse the same
            // callback.
            pendingExport = null
            val uri = data?.data
            // A cancelled picker or a result with no Uri drops the write and never calls it.
            if (resultCode == RESULT_OK && uri != null && write != null) write(uri)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down reaches the page, and never while a sheet is open, so the sheet gets its
        // keys.
        if (event.action == KeyEvent.ACTION_DOWN && !host.isOpen) {
            if (page().onPageKey(event.keyCode)) return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** An open sheet takes the back press first. */
    @Deprecated("the platform's back path; the manifest keeps it in force (enableOnBackInvokedCallback=false)")
    override fun onBackPressed() {
        // onBack returns true when a sheet took the press; otherwise the activity handles it.
        if (!host.onBack()) super.onBackPressed()
    }

    abstract class Page(val host: CalculatorActivity) {
        abstract val title: String
        abstract val view: View

        /** This page's header actions, registered on the one header the
         *  activity owns. The settings icon is not among them. */
        open fun headerActions(h: HeaderView) {}

        /** This page's bottom-row actions, offered to the one ActionRow
         *  the activity owns — read fresh on every tab switch. */
        open fun actions(): List<ActionRow.Action> = emptyList()

        open fun onShow() {}
        open fun onHide() {}
        /** Navigation landing on this page (a sheet just closed). */
        open fun onTop() {}
        open fun save() {}
        /** A key the page takes for itself, before the tabs get a say. */
        open fun onPageKey(keyCode: Int): Boolean = false
    }

    companion object {
        /**
         * Tells the export picker's result apart in onActivityResult.
         */
        private const val REQ_EXPORT = 7
        fun lp(w: Int, h: Int, weight: Float = 0f) = LinearLayout.LayoutParams(w, h, weight)
    }
}
