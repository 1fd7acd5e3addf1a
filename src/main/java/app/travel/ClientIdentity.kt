/*
 * An immutable record of the SDK, OS, device, app and install-id details; the SDK, platform and OS
 * fields have defaults.
 */
package app.travel

import android.os.Build

internal data class ClientIdentity(
    val sdkVersion: String = "0.2.3",
    val platform: String = "android",
    val osVersion: String? = Build.VERSION.RELEASE,
    val apiLevel: Int,
    val deviceModel: String?,
    val appId: String?,
    val appVersion: String?,
    val deviceId: String?,
)
