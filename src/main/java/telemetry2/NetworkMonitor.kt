/*
 * Tracks the device's default network and the host app's foreground state, and turns them into the
 * network status, transport type and app state that runtimeState gives each event. The constructor
 * seeds both states, then registers an ActivityTracker and a NetworkStateCallback, each built with
 * this monitor. publish derives appState from the two activity sets, and networkPath maps a
 * ConnectivityState to the reported status and type. close unregisters both callbacks at most
 * once.
 */
package telemetry2

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Follows the default network through [NetworkStateCallback] and the host's activities through
 * [ActivityTracker]. Without a ConnectivityManager the network stays [UnavailableConnectivity];
 * without an Application the app state stays UNKNOWN.
 */
internal class NetworkMonitor(
    private val application: Application?,
    private val connectivity: ConnectivityManager?,
) {
    val activityLock = Any()
    val stateLock = Any()
    var resetPending = false
    var backgroundPending = false
    var idlePending = false
    val startedActivities = mutableSetOf<Activity>()
    val resumedActivities = mutableSetOf<Activity>()
    val closed = AtomicBoolean(false)
    var activeNetwork: Network? = null
    val connectivityState = AtomicReference<ConnectivityState>(UnavailableConnectivity.INSTANCE)
    val appState = AtomicReference(AppState.UNKNOWN)

    private val activityTracker = ActivityTracker(this)
    private val networkCallback = NetworkStateCallback(this)

    init {
        if (application != null) {
            // With an Application, the state starts at BACKGROUND, not UNKNOWN, before any
            // activity has been seen.
            appState.set(AppState.BACKGROUND)
            application.registerActivityLifecycleCallbacks(activityTracker)
        }
        val connectivity = connectivity
        if (connectivity != null) {
            // Until the first callback arrives, a missing default network means no network.
            runCatching {
                val network = connectivity.activeNetwork
                // The network and its state are set together under stateLock, so a reader holding
                // the lock never sees one without the other.
                synchronized(stateLock) {
                    activeNetwork = network
                    connectivityState.set(
                        if (network == null) NoNetwork else {
                            // When the network reports no capabilities, a fixed ActiveConnectivity
                            // with its flags false is stored rather than NoNetwork.
                            connectivity.getNetworkCapabilities(network)?.let { fromCapabilities(it, false) }
                                ?: ActiveConnectivity(false, false, false, false, false, false, false, 254)
                        },
                    )
                }
                // Registration sits inside the same runCatching, so if reading the network or its
                // capabilities throws, the callback is never registered and the state stays
                // UnavailableConnectivity.
                connectivity.registerDefaultNetworkCallback(networkCallback)
            }
        }
    }

    /** Network and app state as the next event's runtime dimensions. */
    fun runtimeState(): TelemetryRuntimeState {
        val path = networkPath(connectivityState.get())
        return TelemetryRuntimeState(path.status, path.type, appState.get())
    }

    fun close() {
        // compareAndSet lets only the first call unregister; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        runCatching { application?.unregisterActivityLifecycleCallbacks(activityTracker) }
        // Unregistering a callback that was never registered throws on Android, which runCatching
        // swallows.
        runCatching { connectivity?.unregisterNetworkCallback(networkCallback) }
    }

    companion object {
        /** Publishes the app state the tracked activities give: foreground while any is started. */
        fun publish(monitor: NetworkMonitor) {
            // After close, activity changes no longer move appState or set the pending flags.
            if (monitor.closed.get()) return
            val next = if (monitor.startedActivities.isEmpty()) AppState.BACKGROUND else AppState.FOREGROUND
            // Only a FOREGROUND-to-BACKGROUND change sets backgroundPending; moving from UNKNOWN
            // or staying in BACKGROUND does not.
            if (monitor.appState.getAndSet(next) == AppState.FOREGROUND && next == AppState.BACKGROUND) {
                monitor.backgroundPending = true
            }
            // Set whenever no activity is resumed, even while one is still started, e.g. a started
            // but paused activity.
            if (monitor.resumedActivities.isEmpty()) monitor.idlePending = true
        }

        fun fromCapabilities(caps: NetworkCapabilities, blocked: Boolean): ActiveConnectivity =
            ActiveConnectivity(
                true,
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED),
                blocked,
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
                // The loopback transport is not in the public SDK.
                false,
            )

        /**
         * Example: Wi-Fi with internet, validated, not suspended and not blocked gives ONLINE and
         * WIFI; the same network unvalidated gives LIMITED and WIFI.
         */
        fun networkPath(state: ConnectivityState): TelemetryNetworkPath = when (state) {
            is ActiveConnectivity -> TelemetryNetworkPath(
                status = when {
                    !state.capabilitiesAvailable -> NetworkStatus.UNKNOWN
                    // Blocked is tested before the online checks, so a blocked network reads
                    // BLOCKED even when validated.
                    state.blocked -> NetworkStatus.BLOCKED
                    state.internet && state.validated && !state.suspended -> NetworkStatus.ONLINE
                    else -> NetworkStatus.LIMITED
                },
                type = when {
                    !state.capabilitiesAvailable -> NetworkType.UNKNOWN
                    // With several transports, Wi-Fi wins over cellular, and cellular over
                    // ethernet.
                    state.wifi -> NetworkType.WIFI
                    state.cellular -> NetworkType.CELLULAR
                    state.wiredEthernet -> NetworkType.ETHERNET
                    else -> NetworkType.OTHER
                },
            )
            // Any other state, such as UnavailableConnectivity, falls to UNKNOWN for both status
            // and type.
            NoNetwork -> TelemetryNetworkPath(NetworkStatus.OFFLINE, NetworkType.NONE)
            else -> TelemetryNetworkPath(NetworkStatus.UNKNOWN, NetworkType.UNKNOWN)
        }
    }
}
