/*
 * Serializes TelemetryDimensions by copying its fields into a serializable surrogate and encoding
 * that surrogate. Deserializes by decoding the surrogate and building TelemetryDimensions from the
 * same fields in the same order. The descriptor and the serial name both come from the surrogate,
 * so the surrogate's properties fully define the encoded shape.
 */
package telemetry2

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * When decoded input lacks networkStatus, networkType or appState, the field becomes "unknown".
 * Formats that skip default values, such as Json's default configuration, leave out a field equal
 * to "unknown" on encode.
 */
@Serializable
@SerialName("cn.zalterio.opensdk.internal.telemetry.TelemetryDimensions")
internal data class TelemetryDimensionsSurrogate(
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

/** Writes [TelemetryDimensions] in the surrogate's form and under its serial name. */
object TelemetryDimensionsSerializer : KSerializer<TelemetryDimensions> {
    /**
     * Reusing the surrogate's descriptor makes the format see the surrogate's field names, types
     * and serial name.
     */
    override val descriptor: SerialDescriptor = TelemetryDimensionsSurrogate.serializer().descriptor

    /**
     * Both constructors take their arguments by position, so the order must match exactly;
     * swapping two adjacent String fields would still compile.
     */
    override fun serialize(encoder: Encoder, value: TelemetryDimensions) = with(value) {
        encoder.encodeSerializableValue(
            TelemetryDimensionsSurrogate.serializer(),
            TelemetryDimensionsSurrogate(
                sdkVersion, sdkPackageChannel, hostAppId, hostAppVersion, androidVersion, androidApi,
                deviceManufacturer, deviceBrand, deviceModel, deviceFormFactor, appInstallerPackage,
                uvDayId, networkStatus, networkType, appState,
            ),
        )
    }

    override fun deserialize(decoder: Decoder): TelemetryDimensions =
        with(decoder.decodeSerializableValue(TelemetryDimensionsSurrogate.serializer())) {
            TelemetryDimensions(
                sdkVersion, sdkPackageChannel, hostAppId, hostAppVersion, androidVersion, androidApi,
                deviceManufacturer, deviceBrand, deviceModel, deviceFormFactor, appInstallerPackage,
                uvDayId, networkStatus, networkType, appState,
            )
        }
}
