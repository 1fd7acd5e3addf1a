/*
 * Temporary keys, expiry in epoch millis and target; toString hides every key and token.
 */
package telemetry.transport

public data class TelemetryCredential(
    public val accessKeyId: String,
    public val accessKeySecret: String,
    public val securityToken: String,
    public val expiresAtMillis: Long,
    public val target: SlsTarget,
) {
    override fun toString(): String = "TelemetryCredential([REDACTED],target=${target.logstorePath()})"
}
