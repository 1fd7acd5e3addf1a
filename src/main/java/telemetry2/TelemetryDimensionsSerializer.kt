package telemetry2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `SerialName` fixes the serialized type name, so renaming or moving this class leaves the encoded
 * form unchanged. Omitted defaulted fields decode as "unknown".
 */
@Serializable
@SerialName("cn.zalterio.opensdk.internal.telemetry.TelemetryDimensions")
internal data class TelemetryDimensions(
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
    val networkStatus: String = "unknown",
    val networkType: String = "unknown",
    val appState: String = "unknown"
)
