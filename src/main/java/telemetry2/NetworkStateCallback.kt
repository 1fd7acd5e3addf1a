/*
 * Feeds connectivity callbacks into the monitor's activeNetwork and connectivityState, each under
 * the monitor's stateLock and ignored once the monitor is closed. onAvailable makes a network the
 * active one and stores an all-false placeholder state. Capability, blocked and loss updates are
 * applied only when they concern that active network, so late callbacks for a replaced network
 * cannot overwrite the current state.
 */
package telemetry2

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class NetworkStateCallback(val monitor: NetworkMonitor) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        synchronized(monitor.stateLock) {
            if (monitor.closed.get()) return
            monitor.activeNetwork = network
            monitor.connectivityState.set(ActiveConnectivity(false, false, false, false, false, false, false, 254))
        }
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities,
    ) {
        synchronized(monitor.stateLock) {
            if (monitor.closed.get() || monitor.activeNetwork != network) return
            // The blocked flag only arrives via onBlockedStatusChanged, so carry it over.
            val blocked = (monitor.connectivityState.get() as? ActiveConnectivity)?.blocked ?: false
            monitor.connectivityState.set(
                NetworkMonitor.fromCapabilities(networkCapabilities, blocked),
            )
        }
    }

    override fun onLost(network: Network) {
        synchronized(monitor.stateLock) {
            if (monitor.closed.get() || monitor.activeNetwork != network) return
            monitor.activeNetwork = null
            monitor.connectivityState.set(NoNetwork)
        }
    }

    /**
     * onUnavailable carries no network, so it clears the active network and state without the
     * active-network check.
     */
    override fun onUnavailable() {
        synchronized(monitor.stateLock) {
            if (monitor.closed.get()) return
            monitor.activeNetwork = null
            monitor.connectivityState.set(NoNetwork)
        }
    }

    override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
        synchronized(monitor.stateLock) {
            if (monitor.closed.get() || monitor.activeNetwork != network) return
            // When there is no active state yet, for example after NoNetwork, the same placeholder
            // used by onAvailable serves as the base. Every other field is copied from the current
            // state, so only the blocked flag changes.
            val current = monitor.connectivityState.get() as? ActiveConnectivity
                ?: ActiveConnectivity(false, false, false, false, false, false, false, 254)
            monitor.connectivityState.set(
                ActiveConnectivity(
                    current.capabilitiesAvailable,
                    current.validated,
                    current.internet,
                    current.suspended,
                    blocked,
                    current.wifi,
                    current.cellular,
                    current.wiredEthernet,
                    current.loopback,
                ),
            )
        }
    }
}
