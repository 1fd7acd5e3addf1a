/*
 * Three event severities, Info, Warn and Error; value is each constant's name.
 */
package telemetry

enum class Severity {
    Info, Warn, Error;

    val value: String get() = name
}
