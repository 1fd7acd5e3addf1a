package wire

import android.os.Build
import cn.zalterio.opensdk.ZalteRio
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Feature gate request.
 */
@Serializable
@SerialName("cn.zalterio.opensdk.internal.api.FeatureGateRequest")
data class FeatureGateRequest(
    val sdkVersion: String,
    val platform: String,
    val osVersion: String? = null,
    val apiLevel: Int? = null,
    val deviceModel: String? = null,
    val appId: String? = null,
    val appVersion: String? = null,
    val deviceId: String? = null,
) {
    /** Fills in the SDK version, platform and OS release of this device. */
    constructor(
        apiLevel: Int?,
        deviceModel: String?,
        appId: String?,
        appVersion: String?,
        deviceId: String?,
    ) : this(ZalteRio.VERSION, "android", Build.VERSION.RELEASE, apiLevel, deviceModel, appId, appVersion, deviceId)
}
