package telemetry2

/** Host app visibility dimension; [wire] is the value sent. */
enum class AppState(val wire: String) {
    UNKNOWN("unknown"),
    FOREGROUND("foreground"),
    BACKGROUND("background"),
}
