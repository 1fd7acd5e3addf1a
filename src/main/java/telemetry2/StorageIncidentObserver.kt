package telemetry2

/** Receives the pipeline's storage incidents. */
interface StorageIncidentObserver {
    fun report(incident: Incident)
}
