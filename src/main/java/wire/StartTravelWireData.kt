/*
 * Makes StartTravelWireData another name for StartTravelWire, so both refer to one type.
 */
package wire

internal typealias StartTravelWireData = StartTravelWire
