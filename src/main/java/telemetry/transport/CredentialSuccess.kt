/*
 * Upload result carrying one credential, printed through the credential's own toString.
 */
package telemetry.transport

public data class CredentialSuccess(public val credential: TelemetryCredential) : UploadResult() {
    override fun toString(): String = "Success(credential=$credential)"
}
