package telemetry2

/**
 * A message for the pipeline's worker: the records handed to [EventPipeline] and the worker's own
 * timer and call results.
 */
interface DispatchMessage
