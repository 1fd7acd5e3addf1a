/*
 * Defers describing a Throwable until invoke, which returns the logger's description of the stored
 * error on every call.
 */
package app.travel;

import kotlin.jvm.functions.Function0;

import logging.ZalteRioLogger;

public final class LazyErrorLog implements Function0<String> {

    public final Throwable error;

    public LazyErrorLog(final Throwable error) {
        this.error = error;
    }

    @Override
    public String invoke() {
        return ZalteRioLogger.describeError(error);
    }
}
