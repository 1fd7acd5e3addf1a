package telemetry2

import kotlinx.serialization.KSerializer

internal typealias DeferredReason = DeferredInfo

/**
 * Why a spooled event was kept back after an upload attempt; [reason] is its deferred_reason value.
 */
internal enum class DeferredInfo(val reason: String) {
    Timeout("timeout"),
    RateLimited("rate_limited"),
    Server("server"),
    Network("network"),
    Credential("credential");

    companion object {
        @JvmField
        val serializerDelegate: Lazy<KSerializer<DeferredInfo>> =
            lazy { wireEnumSerializer<DeferredInfo>("cn.zalterio.opensdk.internal.telemetry.DeferredInfo") }

        fun serializer(): KSerializer<DeferredInfo> = DeferredInfoCompanion().serializer()
    }
}
