/*
 * Gathers host app, install source, OS and device facts from a Context and bundles them as
 * length-capped static dimensions, paired with a day-id resolver built from the signer. Lookups
 * that can throw fall back to null instead of failing creation. The UI mode type picks the form
 * factor, and for normal UIs the smallest screen width separates phones from tablets.
 */
package telemetry2

import android.content.Context
import android.content.res.Configuration
import android.os.Build

internal object DimensionsFactory {
    fun create(context: Context, sdkPackageChannel: String, signer: UvHmacSigner): DimensionsBuilder {
        val applicationContext = context.applicationContext
        val packageManager = applicationContext.packageManager

        val hostAppId = TextSanitizer.sanitize(200, applicationContext.packageName)
        // A missing package or a null versionName leaves this null, and it still goes through the
        // sanitizer below.
        val hostAppVersion = runCatching {
            val packageInfo = packageManager.getPackageInfo(applicationContext.packageName, 0)
            packageInfo.versionName
        }.getOrNull()

        val installerPackage = runCatching {
            // API 30 added getInstallSourceInfo, and older levels use the deprecated call; an
            // exception from either yields null.
            if (Build.VERSION.SDK_INT >= 30) {
                val installSourceInfo = packageManager.getInstallSourceInfo(applicationContext.packageName)
                installSourceInfo.installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(applicationContext.packageName)
            }
        }.getOrNull()

        val configuration = applicationContext.resources.configuration
        // Only the type bits of uiMode are compared, so night-mode bits don't affect the match;
        // any other type, such as a watch, maps to Other.
        val uiModeType = when (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) {
            Configuration.UI_MODE_TYPE_NORMAL -> UiModeType.Normal
            Configuration.UI_MODE_TYPE_TELEVISION -> UiModeType.Television
            Configuration.UI_MODE_TYPE_CAR -> UiModeType.Automotive
            else -> UiModeType.Other
        }

        val smallestWidthDp = configuration.smallestScreenWidthDp
        val deviceFormFactor = when (uiModeType) {
            // Example: a normal UI with a smallest width of 600dp is a tablet, and one at 599dp is
            // a phone.
            UiModeType.Normal -> if (smallestWidthDp >= 600) "tablet" else "phone"
            UiModeType.Television -> "tv"
            UiModeType.Automotive -> "auto"
            UiModeType.Other -> "other"
        }

        // A blank installer name becomes null rather than a sanitized empty string.
        val dimensions = StaticTelemetryDimensions(
            sdkVersion = TextSanitizer.sanitize(128, "0.2.3"),
            // Any channel other than "internal" is reported as "public"
            sdkPackageChannel = if (sdkPackageChannel == "internal") "internal" else "public",
            hostAppId = hostAppId,
            hostAppVersion = TextSanitizer.sanitize(128, hostAppVersion),
            androidVersion = TextSanitizer.sanitize(128, Build.VERSION.RELEASE),
            androidApi = Build.VERSION.SDK_INT,
            deviceManufacturer = TextSanitizer.sanitize(128, Build.MANUFACTURER),
            deviceBrand = TextSanitizer.sanitize(128, Build.BRAND),
            deviceModel = TextSanitizer.sanitize(128, Build.MODEL),
            deviceFormFactor = deviceFormFactor,
            appInstallerPackage = installerPackage?.takeIf { it.isNotBlank() }?.let { TextSanitizer.sanitize(200, it) }
        )

        // The signer is kept only inside the day-id resolver passed to the builder.
        return DimensionsBuilder(dimensions, UvDayIdResolver(signer))
    }
}
