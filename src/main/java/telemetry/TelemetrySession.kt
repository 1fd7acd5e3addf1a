/*
 * Holds the current DiagnosticContext and moves it through initialization, travel lifecycle, start
 * attempts, channel and travel bindings, and closure. Each state change happens inside
 * synchronized(lock) by replacing currentState with a copy. Any matching sink record is sent after
 * the lock is released, only when the sink is enabled, and with failures swallowed. Calls made
 * before begin find no context and do nothing; the bind methods then return false.
 */
package telemetry

import cn.zalterio.opensdk.ModeValue

internal class TelemetrySession(
    val telemetrySink: EventLogger,
    private val wallClockMs: () -> Long,
    private val idGenerator: () -> String,
) {
    val lock = Any()

    @Volatile
    var currentState: DiagnosticContext? = null

    /**
     * Each call generates a fresh event id and initialization id and replaces whatever context was
     * current, including one with an open travel lifecycle.
     */
    fun begin(): StartedInitialization {
        val initializedAtMs = wallClockMs()
        val initializeEventId = idGenerator()
        val initializationId = idGenerator()
        val context = DiagnosticContext(
            initializationId = initializationId,
            sourceInitializeEventId = initializeEventId,
            sourceInitializeTimestampMs = initializedAtMs,
        )
        synchronized(lock) {
            currentState = context
        }
        if (isSinkEnabled()) {
            runCatching {
                telemetrySink.record(
                    TelemetryInitializationContext(
                        initializationId = initializationId,
                        initializeEventId = initializeEventId,
                        initializedAtMs = initializedAtMs,
                    ),
                )
            }
        }
        return StartedInitialization(context, initializeEventId, initializedAtMs)
    }

    // Only a context with an open travel lifecycle takes the mode.
    fun setMode(mode: String) {
        synchronized(lock) {
            val context = currentState ?: return
            if (context.travelLifecycleId != null) {
                currentState = context.copy(mode = ModeValue(mode))
            }
        }
    }

    /**
     * Opens a travel lifecycle only if none is open, then always starts a new attempt through
     * startAttempt, giving a fresh startAttemptId on every call.
     */
    fun attachTicket(ticket: String) {
        // A new lifecycle id is generated only when none is open; the new context also clears
        // startAttemptId and resets channelBound to false.
        val (activeContext, travelLifecycleCreated) = synchronized(lock) {
            val context = currentState ?: return
            if (context.travelLifecycleId != null) {
                context to false
            } else {
                val created = context.copy(
                    travelLifecycleId = idGenerator(),
                    startAttemptId = null,
                    channelBound = false,
                )
                currentState = created
                created to true
            }
        }
        // TelemetryTravelContext is recorded only for a newly created lifecycle. A second
        // attachTicket within the same lifecycle records only another start attempt.
        if (travelLifecycleCreated && isSinkEnabled()) {
            runCatching {
                telemetrySink.record(
                    TelemetryTravelContext(
                        initializationId = activeContext.initializationId,
                        travelLifecycleId = requireNotNull(activeContext.travelLifecycleId),
                    ),
                )
            }
        }
        // Runs after the lock is released, so startAttempt reads currentState again rather than using
        // activeContext.
        startAttempt(ticket)
    }

    fun bindChannel(channelId: String): Boolean {
        // Blank ids are rejected before the lock is taken, so the context is left unchanged.
        if (channelId.isBlank()) return false
        val boundContext = synchronized(lock) {
            val context = currentState ?: return@synchronized null
            // A channel binds at most once per lifecycle. A second call returns false and sends
            // nothing, as does a call with no open lifecycle.
            if (context.travelLifecycleId == null || context.channelBound) return@synchronized null
            context.copy(channelBound = true).also { currentState = it }
        } ?: return false
        if (isSinkEnabled()) {
            runCatching {
                telemetrySink.record(
                    TelemetryChannelBinding(
                        initializationId = boundContext.initializationId,
                        travelLifecycleId = requireNotNull(boundContext.travelLifecycleId),
                        channelId = channelId,
                    ),
                )
            }
        }
        return true
    }

    fun bindTravel(travelId: String): Boolean {
        if (travelId.isBlank()) return false
        val binding = synchronized(lock) {
            val context = currentState ?: return@synchronized null
            // State is not changed here, so repeated calls each send another binding record as
            // long as a lifecycle is open.
            val lifecycleId = context.travelLifecycleId ?: return@synchronized null
            TelemetryTravelIdBinding(context.initializationId, lifecycleId, travelId)
        } ?: return false
        if (isSinkEnabled()) {
            runCatching { telemetrySink.record(binding) }
        }
        return true
    }

    /**
     * A null rid is accepted. The result is true whenever a context exists, even if the sink is
     * disabled and nothing is sent.
     */
    fun bindRid(rid: String?): Boolean {
        val binding = synchronized(lock) {
            val context = currentState ?: return false
            TelemetryRidBinding(context.initializationId, rid)
        }
        if (isSinkEnabled()) {
            runCatching { telemetrySink.record(binding) }
        }
        return true
    }

    fun finish(terminal: Boolean) {
        val closedContext = synchronized(lock) {
            val context = currentState ?: return
            // Without an open lifecycle, finish does nothing and records no closure.
            if (context.travelLifecycleId == null) return
            // The replacement keeps only the three initialization fields, which drops the
            // lifecycle id and the attempt, channel and mode state.
            currentState = DiagnosticContext(
                initializationId = context.initializationId,
                sourceInitializeEventId = context.sourceInitializeEventId,
                sourceInitializeTimestampMs = context.sourceInitializeTimestampMs,
            )
            context
        }
        if (isSinkEnabled()) {
            runCatching {
                telemetrySink.record(
                    TelemetryTravelClosure(
                        initializationId = closedContext.initializationId,
                        travelLifecycleId = requireNotNull(closedContext.travelLifecycleId),
                        terminal = terminal,
                    ),
                )
            }
        }
    }

    private fun startAttempt(ticket: String) {
        val activeContext = synchronized(lock) {
            val context = currentState ?: return
            // If the context has no lifecycle id by the time this lock is taken, a new one is
            // generated here. No TelemetryTravelContext is recorded for it.
            val travelLifecycleId = context.travelLifecycleId ?: idGenerator()
            context.copy(
                travelLifecycleId = travelLifecycleId,
                startAttemptId = idGenerator(),
            ).also { created -> currentState = created }
        }
        if (isSinkEnabled()) {
            runCatching {
                telemetrySink.record(
                    TelemetryStartAttemptContext(
                        initializationId = activeContext.initializationId,
                        travelLifecycleId = requireNotNull(activeContext.travelLifecycleId),
                        startAttemptId = requireNotNull(activeContext.startAttemptId),
                        ticket = ticket,
                    ),
                )
            }
        }
    }

    private fun isSinkEnabled(): Boolean = runCatching { telemetrySink.isEnabled }.getOrDefault(false)
}
