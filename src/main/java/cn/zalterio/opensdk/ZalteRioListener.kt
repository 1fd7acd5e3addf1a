package cn.zalterio.opensdk

/**
 * Listener for session status changes and runtime errors.
 *
 * All methods have default no-op implementations — override only the ones you need.
 */
public interface ZalteRioListener {
    /** Called when the runtime publishes a status change. */
    public fun onStatusChanged(status: TravelStatusValue) {}

    /** Called when the runtime publishes an [error]. */
    public fun onError(error: SDKError) {}
}
