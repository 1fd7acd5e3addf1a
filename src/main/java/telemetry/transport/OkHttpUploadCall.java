/*
 * Runs one OkHttp call synchronously and maps the outcome to an UploadResult. A 2xx body is handed
 * as text to responseParser, while other statuses and exceptions map to fixed results. The
 * response is closed on both normal and failing paths.
 */
package telemetry.transport;

import java.io.IOException;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpUploadCall implements UploadCall<UploadResult> {
    public final Call call;
    public final Function1<String, UploadResult> responseParser;

    public UploadResult execute() {
        try {
            Response response = this.call.execute();
            UploadResult result;
            try {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    String text;
                    if (body != null) {
                        text = body.string();
                    } else {
                        text = null;
                    }
                    // A missing body becomes empty text, so responseParser never receives null.
                    if (text == null) {
                        text = "";
                    }
                    result = this.responseParser.invoke(text);
                } else if (response.code() == 401 || response.code() == 403) {
                    result = UnauthorizedResult.instance;
                } else if (response.code() == 408 || response.code() == 429 || response.code() >= 500) {
                    // timeouts, throttling and server errors are worth retrying
                    result = RetryableFailureResult.instance;
                } else if (response.code() == 400 || response.code() == 404) {
                    result = BadRequestResult.instance;
                } else {
                    result = PermanentFailureResult.instance;
                }
            } catch (Throwable throwable) {
                // Closes the response while keeping this failure as the primary exception, then
                // rethrows it so the outer catches classify it.
                CloseableKt.closeFinally(response, throwable);
                throw throwable;
            }
            CloseableKt.closeFinally(response, null);
            return result;
        } catch (IOException e) {
            // Connection, timeout and body-read errors, including those from body.string(), count
            // as retryable.
            return RetryableFailureResult.instance;
        } catch (RuntimeException e) {
            // Also catches a RuntimeException thrown by responseParser and turns it into a
            // permanent failure.
            return PermanentFailureResult.instance;
        }
    }

    public void cancel() {
        this.call.cancel();
    }

    public OkHttpUploadCall(Call call, Function1<String, UploadResult> responseParser) {
        super();
        this.call = call;
        this.responseParser = responseParser;
    }
}
