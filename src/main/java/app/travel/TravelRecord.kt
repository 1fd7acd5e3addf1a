/*
 * Keeps a travel's id, kind and two timestamps. The mutable context, status and sequence fields
 * start out null, and the record starts out inactive.
 */
package app.travel

import wire.TravelOperationContext
import wire.TravelStatusWireData

internal class TravelRecord(
    val timestamp: Long,
    val kind: String,
    val monotonicMs: Long,
    val travelId: String
) {
    var detail: TravelOperationContext? = null
    var lastStatus: TravelStatusWireData? = null
    var lastSeq: Long? = null
    var active: Boolean = false
}
