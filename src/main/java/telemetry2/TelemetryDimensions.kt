/*
 * Holds the full set of telemetry dimensions, and a custom serializer controls its encoded form.
 * Network and app-state fields fall back to "unknown" when they are omitted.
 */
package telemetry2

import kotlinx.serialization.Serializable

/**
 * appInstallerPackage is the only nullable field, and uvDayId has no default, so it must always be
 * supplied.
 */
@Serializable(with = TelemetryDimensionsSerializer::class)
data class TelemetryDimensions(
    val sdkVersion: String,
    val sdkPackageChannel: String,
    val hostAppId: String,
    val hostAppVersion: String,
    val androidVersion: String,
    val androidApi: Int,
    val deviceManufacturer: String,
    val deviceBrand: String,
    val deviceModel: String,
    val deviceFormFactor: String,
    val appInstallerPackage: String?,
    val uvDayId: String,
    val networkStatus: String = DEFAULT_NETWORK_STATUS,
    val networkType: String = DEFAULT_NETWORK_TYPE,
    val appState: String = DEFAULT_APP_STATE
) {
    companion object {
        const val DEFAULT_NETWORK_STATUS = "unknown"
        const val DEFAULT_NETWORK_TYPE = "unknown"
        const val DEFAULT_APP_STATE = "unknown"
    }
}
