/*
 * Builds an EventPipeline over an encrypted event spool for the capability's storage region, and
 * wipes stored telemetry and keystore keys on reset. open creates the snapshot store, spool,
 * signer, dimensions builder and network monitor, then hands them to a ServiceHolder. The
 * resetStorage lambda passed there lets the pipeline later call reset with this same spool and
 * context.
 */
package telemetry2

import android.content.Context
import app.spool.AesKeyProvider
import app.spool.EncryptedSnapshotStore
import app.spool.EventSpool
import app.spool.SnapshotStoreFactory
import java.security.KeyStore

internal object SessionFactory {
    fun reset(spool: EventSpool, context: Context) {
        spool.reset()
        clearKeystore(context)
    }

    fun open(
        context: Context,
        capability: Capability,
        startupBarrier: StartupBarrier,
        storageIncidentObserver: StorageIncidentObserver,
    ): EventPipeline {
        val encrypted = SnapshotStoreFactory.create(context, capability.storageRegion)
        val keyProvider = AesKeyProvider()
        val snapshot = EncryptedSnapshotStore(keyProvider)
        val spool = EventSpool(encrypted, snapshot)
        val signer = UvHmacSigner()
        val dimensionsBuilder = DimensionsFactory.create(
            context,
            capability.packageChannel,
            signer,
        )
        val networkMonitor = NetworkMonitorFactory.createMonitor(context)
        // If building the pipeline throws, the network monitor created above is closed before the
        // error is rethrown, so it is not left open.
        return try {
            EventPipeline(
                ServiceHolder(
                    spool,
                    dimensionsBuilder = dimensionsBuilder,
                    networkMonitor = networkMonitor,
                    backend = capability.backend,
                    resetStorage = { reset(spool, context) },
                    startupBarrier = startupBarrier,
                    storageIncidentObserver = storageIncidentObserver,
                ),
            )
        } catch (error: Throwable) {
            networkMonitor.close()
            throw error
        }
    }

    fun clearKeystore(context: Context) {
        // Wipe the persisted store of every region before dropping the keys.
        for (region in ApiRegion.entries) {
            // Each region's delete runs in its own runCatching, so one failing region does not
            // stop the remaining regions or the key removal.
            runCatching { SnapshotStoreFactory.create(context, region).delete() }
        }
        runCatching { removeKeystoreAlias("cn.zalterio.opensdk.telemetry.aes.v1") }
        runCatching { removeKeystoreAlias("cn.zalterio.opensdk.telemetry.uv-hmac.v1") }
    }

    /**
     * Returns true only when the alias is absent afterwards, whether or not it existed before; any
     * keystore exception gives false.
     */
    private fun removeKeystoreAlias(alias: String): Boolean = try {
        // The AndroidKeyStore must be loaded with load(null) before its aliases can be queried or
        // deleted.
        val provider = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (provider.containsAlias(alias)) {
            provider.deleteEntry(alias)
        }
        !provider.containsAlias(alias)
    } catch (error: Exception) {
        false
    }
}
