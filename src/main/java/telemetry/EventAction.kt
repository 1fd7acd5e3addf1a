/*
 * An enum with no constants; value would return a constant's name.
 */
package telemetry

enum class EventAction {
    ;

    val value: String get() = name
}
