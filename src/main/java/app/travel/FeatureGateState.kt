package app.travel

/**
 * Server-side feature gate state for the SDK.
 */
internal data class FeatureGateState(
    val enabled: Boolean,
    val minSupportedVersion: String?,
    val message: String?,
)
