package app.travel

import android.os.Build

/**
 * Host User-Agent inputs.
 */
internal data class UaFields(
    /** SDK release version. */
    val sdkVersion: String = "0.2.3",
    val platform: String = "Android",
    val osVersion: String? = Build.VERSION.RELEASE,
    val apiLevel: Int?,
    val deviceModel: String?,
    val appInstallId: String?,
    val appPackageName: String?,
    val appVersion: String?,
)
