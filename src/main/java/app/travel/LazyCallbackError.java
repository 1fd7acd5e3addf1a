/*
 * Builds a log message only when invoke is called, pairing a callback name with the logger's
 * description of a stored error.
 */
package app.travel;

import kotlin.jvm.functions.Function0;

import logging.ZalteRioLogger;

/** Lazy-render a callback-attribution diagnostic on failure. */
public final class LazyCallbackError implements Function0<String> {
    public final String callbackName;
    public final Throwable error;

    public LazyCallbackError(String callbackName, Throwable error) {
        this.callbackName = callbackName;
        this.error = error;
    }

    /**
     * For a callbackName of "onStart" the result begins "callback=onStart, " and then the error
     * description follows.
     */
    public final String buildMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("callback=");
        sb.append(this.callbackName);
        sb.append(", ");
        sb.append(ZalteRioLogger.describeError(this.error));
        return sb.toString();
    }

    @Override
    public String invoke() {
        return buildMessage();
    }
}
