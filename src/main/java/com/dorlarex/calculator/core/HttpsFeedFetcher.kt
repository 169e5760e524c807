/*
 * Downloads a feed as raw bytes over HTTPS, or over plain HTTP when allowPlainHttp is set, within
 * the time and size limits from FetchLimits. A daemon Timer disconnects the connection once
 * totalMs passes, and the read loop also checks a nanoTime deadline. The onRequest callback
 * receives the URL after the scheme check and before any connection opens.
 */
package com.dorlarex.calculator.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.Timer
import java.util.TimerTask

/** HttpURLConnection-based fetcher with a hard total-time ceiling and a byte cap. */
class HttpsFeedFetcher(
    private val limits: FetchLimits,
    private val allowPlainHttp: Boolean,
    private val onRequest: (String) -> kotlin.Unit,
) : FeedFetcher {
    /**
     * Keeps plain HTTP off; only forTests turns it on.
     */
    constructor(limits: FetchLimits = FetchLimits(), onRequest: (String) -> kotlin.Unit = {}) :
        this(limits, false, onRequest)

    @Throws(IOException::class)
    override fun fetch(url: String): ByteArray {
        val target = URI(url).toURL()
        if (target.protocol != "https" && !(allowPlainHttp && target.protocol == "http"))
            throw IOException("Only HTTPS")
        onRequest(url)
        val connection = target.openConnection() as HttpURLConnection
        // For example, a totalMs of 5000 puts the deadline 5,000,000,000 ns after now.
        val deadlineNanos = System.nanoTime() + limits.totalMs * 1_000_000
        val watchdog = Timer("rates-deadline", true)
        // Disconnecting from the timer thread can end a blocked connect or read, which then
        // surfaces as an IOException.
        watchdog.schedule(object : TimerTask() {
            override fun run() {
                connection.disconnect()
            }
        }, limits.totalMs)
        val output = ByteArrayOutputStream()
        try {
            connection.connectTimeout = limits.connectMs
            connection.readTimeout = limits.readMs
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "BookedCalculator")
            connection.setRequestProperty("Accept", "application/xml, text/xml")
            val status = connection.responseCode
            // Redirect statuses fail here because instanceFollowRedirects is off.
            if (status in 300..399) throw IOException("Redirect refused")
            if (status != HttpURLConnection.HTTP_OK) throw IOException("Server answered $status")
            // An unknown length (-1) passes this early check, and the loop below still enforces
            // the cap.
            if (connection.contentLengthLong > limits.maxBytes) throw IOException("Feed too large")
            connection.inputStream.use { stream ->
                val buffer = ByteArray(8192)
                // A stream that ends leaves through return@use, so falling out of the loop means
                // the deadline passed.
                while (System.nanoTime() <= deadlineNanos) {
                    val chunk = stream.read(buffer)
                    if (chunk < 0) return@use
                    output.write(buffer, 0, chunk)
                    // The cap is checked after each write, so a body of exactly maxBytes is
                    // accepted.
                    if (output.size() > limits.maxBytes) throw IOException("Feed too large")
                }
                throw IOException("Took too long")
            }
            if (System.nanoTime() > deadlineNanos) throw IOException("Took too long")
            return output.toByteArray()
        } catch (error: IOException) {
            // Any failure after the deadline, including one caused by the watchdog's disconnect,
            // is reported as a timeout.
            if (System.nanoTime() > deadlineNanos) throw IOException("Took too long")
            throw error
        } finally {
            watchdog.cancel()
            connection.disconnect()
        }
    }

    companion object {
        internal fun forTests(limits: FetchLimits, onRequest: (String) -> kotlin.Unit = {}) =
            HttpsFeedFetcher(limits, allowPlainHttp = true, onRequest = onRequest)
    }
}
