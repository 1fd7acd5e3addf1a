/*
 * Builds one TelemetryDimensions value by merging fixed app and device fields from a static
 * template with a day id resolved per timestamp and the current network and app state. The
 * resolver runs first, and if it yields nothing, no dimensions are built.
 */
package telemetry2

internal class DimensionsBuilder(
    val template: StaticTelemetryDimensions,
    val resolver: UvDayIdResolver
) {
    fun buildDimensions(
        timestampMillis: Long,
        runtimeState: TelemetryRuntimeState
    ): TelemetryDimensions? {

        // The resolver gets the event timestamp and the template's hostAppId; a null result makes
        // the whole call return null, so callers must handle missing dimensions.
        val uvDayId = resolver.resolve(timestampMillis, template.hostAppId) ?: return null
        // Runtime state is copied as wire values at call time, so each result reflects the state
        // object passed in for that event.
        return TelemetryDimensions(
            sdkVersion = template.sdkVersion,
            sdkPackageChannel = template.sdkPackageChannel,
            hostAppId = template.hostAppId,
            hostAppVersion = template.hostAppVersion,
            androidVersion = template.androidVersion,
            androidApi = template.androidApi,
            deviceManufacturer = template.deviceManufacturer,
            deviceBrand = template.deviceBrand,
            deviceModel = template.deviceModel,
            deviceFormFactor = template.deviceFormFactor,
            appInstallerPackage = template.appInstallerPackage,
            uvDayId = uvDayId,
            networkStatus = runtimeState.networkStatus.wire,
            networkType = runtimeState.networkType.wire,
            appState = runtimeState.appState.wire
        )
    }
}
