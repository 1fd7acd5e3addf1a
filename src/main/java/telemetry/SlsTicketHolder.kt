package telemetry

/**
 * The ticket stays a public property; only toString hides it.
 */
internal class SlsTicketHolder(val ticket: String) {
    /** Omits the ticket from the string form. */
    override fun toString(): String = "<private-sls-fields>"
}
