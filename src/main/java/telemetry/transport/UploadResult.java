/*
 * Memberless abstract base for OkHttpUploadCall outcomes such as UnauthorizedResult and
 * PermanentFailureResult.
 */
package telemetry.transport;

public abstract class UploadResult {
}
