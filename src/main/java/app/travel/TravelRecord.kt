package app.travel

import wire.TravelOperationContext
import wire.TravelStatusWireData

internal class TravelRecord(
    val timestamp: Long,
    val kind: String,
    val offset: Long,
    val travelId: String
) {
    /**
     * These four fields start unset and are filled in after construction.
     */
    var detail: TravelOperationContext? = null
    var extra: TravelStatusWireData? = null
    var lastSeq: Long? = null
    var active: Boolean = false
}
