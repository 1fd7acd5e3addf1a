package app.travel

/**
 * Why the server's feature gate stops the SDK (see [VersionGate.checkGate]).
 */
internal enum class GateReason {
    KILL_SWITCH,
    VERSION_TOO_LOW,
}
