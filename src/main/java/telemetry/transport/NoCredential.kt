package telemetry.transport

/** No credential was issued, or the request for one was refused before it was sent. */
public object NoCredential : UploadResult() {
    override fun toString(): String = "NoCredential"
}
