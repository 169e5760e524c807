/*
 * Builds the Settings sheet from one toggle row, explanatory paragraphs and an About block, all
 * stacked into the sheet's body in the order they are added. The toggle reads and writes the
 * autoUpdate flag on the activity's rates repository, which keeps it in shared preferences.
 * Closing the sheet hands off to the activity's host.
 */
package com.dorlarex.calculator

import android.widget.LinearLayout
import com.dorlarex.ui.Rows
import com.dorlarex.ui.Sheet
import com.dorlarex.ui.Ui

/**
 * Settings: the auto-update preference, notes on rates, privacy and units, and an
 * About section with the version.
 */
class SettingsSheet(private val activity: CalculatorActivity) :
    Sheet(activity, "Settings", onClose = { activity.host.close() }) {
    init {
        val toggle = Rows.Toggle(activity, activity.rates.autoUpdate, "Update rates when opened")
        // The click handler flips the stored flag, then reads it back to set the toggle, so the
        // switch always shows the saved value rather than a separate copy.
        row("Update rates when opened", "On Wi-Fi, once a day at most", toggle) {
            activity.rates.autoUpdate = !activity.rates.autoUpdate
            toggle.setOn(activity.rates.autoUpdate)
        }

        body.addView(Ui.hairline(activity))
        body.addView(Widgets.para(activity,
            "Exchange rates: the European Central Bank's euro rates, published on working days.", 15f))
        body.addView(Widgets.para(activity,
            "Privacy: amounts and currencies are never sent. The rate download is the only network request; " +
                "the European Central Bank's server sees the usual connection details (your address, the time) " +
                "and the user agent \"LumenCalculator\".", 15f))
        body.addView(Widgets.para(activity,
            "Units: NIST SP 811, with the US survey foot retired (2023) and the imperial units of the UK " +
                "Weights and Measures Act 1985.", 15f))

        body.addView(Ui.hairline(activity))
        // The heading is marked for accessibility, and only its top padding changes, to 16dp.
        body.addView(Widgets.para(activity, "About", 17f, 700).apply {
            isAccessibilityHeading = true
            setPadding(paddingLeft, Ui.dp(activity, 16f), paddingRight, paddingBottom)
        })
        body.addView(about())
    }

    private fun about(): LinearLayout = Ui.vertical(activity).apply {
        setPadding(Ui.dp(activity, 20f), Ui.dp(activity, 4f), Ui.dp(activity, 20f), Ui.dp(activity, 16f))
        // If the package lookup throws or has no versionName, this falls back to an empty string,
        // so the line reads just "Version ".
        val version = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
        Ui.text(activity, activity.getString(R.string.app_name), 17f).also { addView(it) }
        // Each line after the app name gets 4dp of top padding to space it from the line above.
        for (line in listOf("Version $version", "A Lumen Works app, made in 2026")) {
            Ui.text(activity, line, 15f).also { it.setPadding(0, Ui.dp(activity, 4f), 0, 0); addView(it) }
        }
    }
}
