/*
 * Returns a per-install identifier, creating one on first use. It checks a volatile in-memory
 * cache first, then shared preferences under a lock, and generates and stores a random UUID when
 * nothing usable is stored.
 */
package app.travel

import android.content.Context
import java.util.UUID

internal object InstallIdProvider {
    @Volatile
    private var cachedInstallId: String? = null

    fun getInstallId(context: Context): String {
        cachedInstallId?.let { return it }

        synchronized(this) {
            // Checking again inside the lock means that when several threads miss the cache
            // together, only the first one reads preferences or generates an id.
            cachedInstallId?.let { return it }

            val prefs = context.getSharedPreferences("cn.zalterio.opensdk.prefs", Context.MODE_PRIVATE)
            val storedInstallId = prefs.getString("install_id", null)
            // A blank stored value counts as missing and gets replaced.
            val result = if (storedInstallId.isNullOrBlank()) {
                val generated = UUID.randomUUID().toString()
                // apply() writes in the background, so the new id is cached and returned before
                // the write finishes.
                prefs.edit().putString("install_id", generated).apply()
                generated
            } else {
                storedInstallId
            }
            cachedInstallId = result
            return result
        }
    }
}
