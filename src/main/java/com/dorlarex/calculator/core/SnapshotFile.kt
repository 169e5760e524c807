package com.dorlarex.calculator.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/*
 * The rate cache file, its location, and its publish.
 *
 * The file is installed by write-sync-rename, so a reader sees either the
 * complete old file or the complete new one.
 */
class SnapshotFile(
    private val dir: File,
    /** Test hook: fired between fsync and rename, when a process can still die. */
    private val beforeRename: () -> kotlin.Unit = {},
) {

    private val file: File get() = File(dir, "rates.txt")
    private val tmp: File get() = File(dir, "rates.txt.tmp")

    fun read(): RateSnapshot? =
        if (file.isFile) SnapshotCodec.decode(file.readText()) else null

    /**
     * Install [s]. Readers see the old file or the new one, never a mixture.
     */
    @Throws(IOException::class)
    fun write(s: RateSnapshot) {
        dir.mkdirs()
        FileOutputStream(tmp).use { stream ->
            stream.write(SnapshotCodec.encode(s).toByteArray(Charsets.UTF_8))
            stream.flush()
            stream.fd.sync()
        }
        beforeRename()
        Files.move(
            tmp.toPath(),
            file.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }
}
