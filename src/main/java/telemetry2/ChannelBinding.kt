package telemetry2

import kotlinx.serialization.KSerializer

/** Whether a stored event was recorded with the travel's channel bound; [value] is sent. */
enum class ChannelBinding(val value: String) {
    Unbound("unbound"),
    Bound("bound"),
    ;

    companion object {
        @JvmField
        val serializerDelegate: Lazy<KSerializer<ChannelBinding>> =
            lazy { wireEnumSerializer<ChannelBinding>("cn.zalterio.opensdk.internal.telemetry.ChannelBinding") }

        fun serializer(): KSerializer<ChannelBinding> = ChannelBindingCompanion().serializer()
    }
}
