package com.dorlarex.calculator.core

import java.io.IOException

/**
 * Fetch source abstraction that returns the raw response body as bytes.
 */
interface FeedFetcher {
    /** @throws IOException if the fetch fails. */
    @Throws(IOException::class)
    fun fetch(url: String): ByteArray
}
