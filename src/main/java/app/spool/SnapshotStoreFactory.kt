package app.spool

import android.content.Context
import java.io.File
import telemetry2.ApiRegion

/**
 * Composition helper — builds the [AtomicFileStore] for the event snapshot,
 * kept in `noBackupFilesDir` under a file named by the [ApiRegion].
 */
internal object SnapshotStoreFactory {
    fun create(
        context: Context,
        region: ApiRegion,
    ): AtomicFileStore {
        val applicationContext = context.applicationContext
        // noBackupFilesDir keeps the file out of backups, and one file per region keeps snapshots
        // apart.
        val snapshotFile = File(applicationContext.noBackupFilesDir, region.snapshotFileName)
        return AtomicFileStore(snapshotFile)
    }
}
