/*
 * Reads, replaces and deletes one file's bytes through Android's AtomicFile, so a write either
 * fully replaces the old contents or leaves them intact.
 */
package app.spool

import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream

internal class AtomicFileStore(file: File) {
    private val atomicFile = AtomicFile(file)

    fun read(): ByteArray? {
        // A missing file reads as null, not as an empty array.
        if (!atomicFile.baseFile.exists()) return null

        return atomicFile.openRead().use { input -> input.readBytes() }
    }

    fun write(bytes: ByteArray): Boolean {
        atomicFile.baseFile.parentFile?.mkdirs()

        var output: FileOutputStream? = null
        return try {
            output = atomicFile.startWrite()
            output.write(bytes)
            output.flush()
            atomicFile.finishWrite(output)
            true
        } catch (_: Exception) {
            // failWrite discards the partial temporary file; output is still null when startWrite
            // itself threw.
            output?.let { atomicFile.failWrite(it) }
            false
        }
    }

    fun delete(): Boolean = try {
        atomicFile.delete()
        !atomicFile.baseFile.exists()
    } catch (_: Exception) {
        false
    }
}
