package telemetry.transport

/** Decoded STS credentials with accidental-log redaction; no wire serializer is generated. */
internal data class DecodedStsResponse(
    val accessKeyId: String,
    val accessKeySecret: String,
    val securityToken: String,
    val expiration: String,
    val endpoint: String,
    val project: String,
    val logstore: String,
) {
    /**
     * Replaces the generated toString so no field value, credentials included, reaches log output.
     */
    override fun toString(): String = "DecodedStsResponse([REDACTED])"
}
