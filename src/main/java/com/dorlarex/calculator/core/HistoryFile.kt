package com.dorlarex.calculator.core

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Reads and writes the history file inside [dir]. A write goes to a temp
 * file, is fsynced and then atomically renamed, so an interrupted write can
 * at worst lose the most recent write, never leave a torn file.
 */
class HistoryFile(private val dir: File) {

    private val file: File get() = File(dir, "history.txt")
    private val tmp: File get() = File(dir, "history.txt.tmp")

    /** Falls back to an empty history when the file is missing or broken. */
    fun read(): RateHistory =
        if (file.isFile) HistoryCodec.decode(file.readText()) ?: RateHistory()
        else RateHistory()

    fun write(history: RateHistory) {
        dir.mkdirs()
        tmp.outputStream().use {
            it.write(HistoryCodec.encode(history).toByteArray())
            it.flush()
            it.fd.sync()
        }
        Files.move(
            tmp.toPath(), file.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
    }
}
