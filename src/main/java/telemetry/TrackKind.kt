/*
 * An enum with the single constant Output; value is its own name.
 */
package telemetry

enum class TrackKind {
    Output;

    val value: String get() = name
}
