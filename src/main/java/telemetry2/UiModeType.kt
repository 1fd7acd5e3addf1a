package telemetry2

/** The UI mode type bits of the device configuration. */
enum class UiModeType {
    Normal,
    Television,
    Automotive,
    Other,
}
