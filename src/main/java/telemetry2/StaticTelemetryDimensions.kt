package telemetry2

/**
 * Device and release identity.
 */
data class StaticTelemetryDimensions(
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
)
