package telemetry2

import cn.zalterio.opensdk.SDKConfig
import telemetry.transport.CredentialClient
import telemetry.transport.TargetPolicy
import telemetry.transport.WireJsonHolder
import wire.ModelUrls

/**
 * Builds the telemetry credential (STS) client. The endpoint is `sdk/telemetry-credential` under
 * the configured apiHost's API base, and that host is the only one allowed.
 */
internal open class CredentialClientFactory {
    open fun createCredentialClient(region: ApiRegion, config: SDKConfig): CredentialClient {
        val endpoint = ModelUrls.buildModelUrl(config.apiHost, config.model).newBuilder()
            .addPathSegments("openapi/v1/sdk/telemetry-credential")
            .build()
        return CredentialClient(
            endpoint,
            TargetPolicy(),
            WireJsonHolder(),
            setOf(endpoint.host),
            "android",
        )
    }
}
