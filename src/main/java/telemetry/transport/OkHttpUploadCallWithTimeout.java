/*
 * Executes an OkHttp call and lets UploadClient.classifyResponse turn the status code into a
 * TelemetryResponse, then closes the response without reading the body. Thrown exceptions become a
 * Timeout or Network retryable outcome, or else a permanent failure.
 */
package telemetry.transport;

import java.io.IOException;
import java.io.InterruptedIOException;

import kotlin.io.CloseableKt;

import okhttp3.Call;
import okhttp3.Response;

public final class OkHttpUploadCallWithTimeout implements UploadCall<TelemetryResponse> {
    public final Call call;
    public final UploadClient classifier;

    public TelemetryResponse execute() {
        try {
            Response response = this.call.execute();
            TelemetryResponse outcome;
            try {
                outcome = this.classifier.classifyResponse(response.code());
            } catch (Throwable throwable) {
                CloseableKt.closeFinally(response, throwable);
                throw throwable;
            }
            CloseableKt.closeFinally(response, null);
            return outcome;
        } catch (InterruptedIOException e) {
            return new RetryableOutcome(FailureKind.Timeout);
        } catch (IOException e) {
            return new RetryableOutcome(FailureKind.Network);
        } catch (RuntimeException e) {
            // Includes any RuntimeException thrown by classifyResponse.
            return PermanentFailureStatus.instance;
        }
    }

    public void cancel() {
        this.call.cancel();
    }

    public OkHttpUploadCallWithTimeout(Call call, UploadClient classifier) {
        super();
        this.call = call;
        this.classifier = classifier;
    }
}
