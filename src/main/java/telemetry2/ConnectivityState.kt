package telemetry2

/**
 * What the network monitor last saw: [ActiveConnectivity], [NoNetwork] or [UnavailableConnectivity].
 */
interface ConnectivityState

/** No network is connected. */
object NoNetwork : ConnectivityState {
    override fun toString(): String = "NoNetwork"
}
