package telemetry2

import kotlinx.serialization.KSerializer

/**
 * How hard an event is kept and sent. The Java comparators switch on the ordinals, so the
 * declaration order is fixed: 0 and 1 are sent first, 2 is never written to disk, 3 goes last.
 */
enum class DurabilityMode {
    MustDeliver,
    BestEffort,
    MemoryOnly,
    SendIfCheap;

    companion object {
        /**
         * The priority a wire event carries when none is given: P2 on the scale P0 (MustDeliver),
         * P1 (BestEffort), P2 (SendIfCheap), P3 (MemoryOnly), kept longest first.
         */
        val P2: DurabilityMode get() = SendIfCheap

        @JvmField
        val serializerDelegate: Lazy<KSerializer<DurabilityMode>> =
            lazy { wireEnumSerializer<DurabilityMode>("cn.zalterio.opensdk.internal.telemetry.DurabilityMode") }

        fun serializer(): KSerializer<DurabilityMode> = DurabilityModeCompanion().serializer()
    }
}
