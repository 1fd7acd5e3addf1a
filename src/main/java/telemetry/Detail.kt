package telemetry

/** The result of an event. */
enum class Detail {
    OK, Ok, FAILED, Failed, NONE, Full, Basic;

    val value: String get() = name
}

typealias EventResult = Detail
