/*
 * Lists the reason classes of an event; each constant's name is its value, and ReasonClass names
 * the same enum.
 */
package telemetry

/** The reason class of an event. */
enum class DisconnectReason {
    AUTH_FAILED, DEVICE_ERROR, NETWORK_ERROR, NORMAL, RTC_ERROR, RTC_TIMEOUT, SERVER_ERROR, STREAM_ERROR,
    UNKNOWN, ConnectFailed, General, MediaTimeout, RemoteViewFailed, NetworkFailure, ClientClose,
    TimeoutDisconnect, ActiveDisconnect;

    val value: String get() = name
}

typealias ReasonClass = DisconnectReason
