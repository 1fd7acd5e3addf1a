/*
 * Builds the ClientIdentity and a user-agent header from build constants, package info and the
 * persistent install id. buildUserAgent gets its identity from buildClientIdentity and copies it
 * into UaFields. It then assembles a prefix, a parenthesised comment and a host suffix, passing
 * each variable piece through sanitizeHeaderValue. The first string it builds is kept in a
 * volatile field, and later calls return that string.
 */
package app.travel

import android.content.Context
import android.os.Build

internal object UserAgentBuilder {
    @Volatile
    private var cachedUserAgent: String? = null

    /**
     * Parentheses and semicolons delimit the user-agent comment, so they, control characters
     * (below space, plus DEL) and non-ASCII characters, which OkHttp refuses in a header, become
     * '_' and the length is unchanged. For example, "a(b)\n"
     * becomes "a_b__".
     */
    internal fun sanitizeHeaderValue(value: String): String {
        val builder = StringBuilder(value.length)
        for (ch in value) {
            val replacement = when (ch) {
                '(', ')', ';' -> '_'
                '\r', '\n', '\t' -> '_'
                else -> {
                    if (ch < ' ' || ch >= '\u007f') '_' else ch
                }
            }
            builder.append(replacement)
        }
        return builder.toString()
    }

    /**
     * Any exception, or a null versionName, gives "unknown", so appVersion is never null along
     * this path.
     */
    private fun readAppVersionName(context: Context): String =
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
        }.getOrDefault("unknown")

    /**
     * For example, manufacturer "A;B" and model "X(1)" give "A_B X_1_".
     */
    private fun buildDeviceIdentity(): String =
        sanitizeHeaderValue(Build.MANUFACTURER) + " " + sanitizeHeaderValue(Build.MODEL)

    /**
     * Every lookup uses the application context. The first call may create and persist a new
     * install id.
     */
    fun buildClientIdentity(context: Context): ClientIdentity {
        val appContext = context.applicationContext
        val appVersion = readAppVersionName(appContext)
        val apiLevel = Build.VERSION.SDK_INT
        val deviceModel = buildDeviceIdentity()
        val appInstallId = InstallIdProvider.getInstallId(appContext)
        return ClientIdentity(
            apiLevel = apiLevel,
            deviceModel = deviceModel,
            appId = appContext.packageName,
            appVersion = appVersion,
            deviceId = appInstallId,
        )
    }

    /**
     * Example: release "14", api 34, model "M N", id "u", package "p.q" and version "1.2" give
     * ".../0.2.3 (Android 14; api 34; M N; did/u) host/p.q 1.2". A cached value is returned
     * without looking at context.
     */
    fun buildUserAgent(context: Context): String {
        cachedUserAgent?.let { return it }
        val identity = buildClientIdentity(context)
        val fields = UaFields(
            apiLevel = identity.apiLevel,
            deviceModel = identity.deviceModel,
            appInstallId = identity.deviceId,
            appPackageName = identity.appId,
            appVersion = identity.appVersion,
        )
        val builder = StringBuilder()
        builder.append("Acme-SDK/")
            .append(sanitizeHeaderValue("0.2.3"))
            .append(" (")
            .append(sanitizeHeaderValue("Android"))
        // A null release leaves out both the space and the version.
        Build.VERSION.RELEASE?.let { release ->
            builder.append(" ").append(sanitizeHeaderValue(release))
        }
        builder.append("; api ").append(fields.apiLevel)
        // The model is already sanitized, and sanitizing it again changes nothing, because the
        // output contains no replaceable characters.
        fields.deviceModel?.let { builder.append("; ").append(sanitizeHeaderValue(it)) }
        fields.appInstallId?.let { builder.append("; did/").append(sanitizeHeaderValue(it)) }
        builder.append(")")
        fields.appPackageName?.let { builder.append(" host/").append(sanitizeHeaderValue(it)) }
        fields.appVersion?.let { builder.append(" ").append(sanitizeHeaderValue(it)) }
        val value = builder.toString()
        // Two threads can both miss the cache and both build a string; the later write replaces
        // the earlier one.
        cachedUserAgent = value
        return value
    }
}
