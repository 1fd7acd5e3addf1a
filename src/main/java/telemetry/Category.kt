package telemetry

/** The phase of an event. */
enum class Category {
    Completed, Confirmed, Pending, SPAN, END, STATE, CONTEXT, IDLE, ERROR, Normal, Abnormal, Recording;

    val value: String get() = name
}

typealias EventPhase = Category
