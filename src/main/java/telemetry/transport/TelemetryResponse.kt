package telemetry.transport

/**
 * Base type for the outcomes of an upload call, for example Ack or Retryable.
 */
public abstract class TelemetryResponse

/** 401 and 403: the credential no longer holds. */
public object ExpiredCredential : TelemetryResponse() {
    override fun toString(): String = "ExpiredCredential"
}

/** 404: the project or logstore does not exist. */
public object NotFound : TelemetryResponse() {
    override fun toString(): String = "NotFound"
}

/** Why a retryable upload failed. */
public enum class FailureKind {
    Timeout, RateLimited, Server, Network
}
