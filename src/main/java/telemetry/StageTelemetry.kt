/*
 * Turns connection stage outcomes into diagnostic events, keeping its bookkeeping in one atomic
 * flags word. Stage and transition events are one-shot: markFirst lets only the caller that sets
 * bit 0x01 or 0x02 record. updateStageFlag tracks the two stage success bits and emits a Ready
 * transition once both are set. Stage failures and recorder status record on every call, and
 * travel ids record whenever they change. Durations run from durationBase on the recorder's
 * monotonic clock.
 */
package telemetry

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * flags bits: 0x01 stage event sent, 0x02 transition event sent, 0x04 and 0x08 success of stages
 * at ordinals 7 and 8 (PublishAudio and JoinChannel).
 */
internal class StageTelemetry(val recorder: DiagnosticRecorder) {
    val connectGeneration = AtomicLong()
    /**
     * Monotonic start time that elapsed durations are measured from.
     */
    val durationBase = AtomicLong()
    val flags = AtomicInteger()
    val lastTravelId = AtomicReference<String?>(null)

    /**
     * Elapsed is now minus durationBase, clamped at zero: base 1000 and now 1500 give 500, and a
     * base ahead of now gives 0.
     */
    fun emitWithElapsed(success: Boolean, stage: EventStage?, status: Int?) {
        val base = durationBase.get()
        emitTransition(success, stage, status, null, (recorder.monotonicTimeMillis() - base).coerceAtLeast(0L))
    }

    /**
     * state is flags right after this call's own update, so the 0x0c check sees this call's bit
     * even under races.
     */
    fun updateStageFlag(stage: EventStage, code: Int) {
        // Stages at ordinals 7 and 8 keep a success bit that is set on code 0 and cleared otherwise.
        val state = when (stage.ordinal) {
            EventStage.PublishAudio.ordinal -> updateFlag(4, code == 0)
            EventStage.JoinChannel.ordinal -> updateFlag(8, code == 0)
            else -> flags.get()
        }
        // A failure claims the one-shot transition slot, so any later Ready success is dropped.
        if (code != 0) {
            emitWithElapsed(false, stage, code)
        }
        // Overall success is reported once both stage bits, 0x04 and 0x08, are set.
        if ((state and 0x0c) == 0x0c) {
            // Flags 0x04 plus JoinChannel with code 0 gives 0x0c and emits Ready; later calls pass
            // this check, but markFirst blocks them.
            emitWithElapsed(true, EventStage.Ready, 0)
        }
    }

    // errorMessage is not recorded: a safe event carries no free text.
    fun recordStage(stage: EventStage, status: Int?, elapsedMs: Int? = null, errorMessage: String? = null) {
        // A successful stage short of Ready (Prepare, JoinChannel, ...) emits nothing and leaves the
        // one-shot stage slot free.
        if (stage != EventStage.Ready && status == 0) return
        // Any status other than 0, null included, records a failure, and Ready with 0 is the only
        // success; a null elapsedMs lets the builder measure the duration.
        val success = stage == EventStage.Ready && status == 0
        emitStage(success, stage, status, elapsedMs?.toLong())
    }

    fun updateTravelId(rid: String?, reason: DisconnectReason?) {
        var previous: String?
        do {
            previous = lastTravelId.get()
            // Equal ids, two nulls included, end the call without an event.
            if (previous == rid) return
        } while (!lastTravelId.compareAndSet(previous, rid))
        // previous is what the winning swap replaced, so the event names the exact id overwritten.
        recorder.record {
            buildTravelIdChange(previous, this, reason, rid)
        }
    }

    /**
     * Not one-shot: every call records, and fatal raises severity from Warn to Error.
     */
    fun reportStageFailure(stage: EventStage, errorCode: Int?, disconnectReason: DisconnectReason, fatal: Boolean) {
        recorder.record {
            buildStageError(fatal, errorCode, this, disconnectReason, stage)
        }
    }

    /**
     * Only 0 is success; a null status is a failure at Warn.
     */
    fun reportStatus(status: Int?) {
        val success = status == 0
        recorder.record { buildRecorderStatus(success, this, status) }
    }

    fun emitStage(success: Boolean, stage: EventStage?, status: Int?, elapsedMs: Long?) {
        // The first caller to claim bit 0x01 records; every later stage event, success or failure,
        // is dropped.
        if (!markFirst(EventBit.stage)) return
        recorder.record {
            buildStageEvent(success, elapsedMs, this, stage, status)
        }
    }

    fun emitTransition(
        success: Boolean,
        stage: EventStage?,
        status: Int?,
        transition: RtcStateTransition?,
        elapsedMs: Long
    ) {
        // Only the first transition of any kind claims bit 0x02 and records.
        if (!markFirst(EventBit.transition)) return
        recorder.record {
            buildTransitionEvent(success, transition, stage, this, elapsedMs, status)
        }
    }

    /**
     * Retries until the swap lands and returns the written value, including bits other threads set
     * meanwhile.
     */
    private fun updateFlag(bit: Int, set: Boolean): Int {
        while (true) {
            val current = flags.get()
            val updated = if (set) current or bit else current and bit.inv()
            if (flags.compareAndSet(current, updated)) return updated
        }
    }

    /**
     * True only for the call whose swap sets the bit; nothing in this class clears 0x01 or 0x02.
     */
    private fun markFirst(bit: Int): Boolean {
        while (true) {
            val snapshot = flags.get()
            if ((snapshot and bit) != 0) return false
            if (flags.compareAndSet(snapshot, snapshot or bit)) return true
        }
    }

    private object EventBit {
        const val stage = 1 shl 0
        const val transition = 1 shl 1
    }

    /**
     * Builders read connectGeneration and durationBase from the owner when the record lambda runs.
     */
    companion object {
        /** The transition record of [stage] with the given [success]. */
        fun emitWithElapsed(recorder: StageTelemetry, success: Boolean, stage: EventStage) =
            recorder.emitWithElapsed(success, stage, null)

        /**
         * Old and new travel ids, either possibly null, at Normal category and Ok detail.
         */
        private fun buildTravelIdChange(
            previous: String?,
            owner: StageTelemetry,
            reason: DisconnectReason?,
            rid: String?
        ): SafeDiagnosticEvent =
            SafeDiagnosticEvent(
                EventName.TravelIdChanged,
                category = Category.Normal,
                detail = Detail.Ok,
                reason = reason,
                previous = previous,
                rid = rid,
                connectGeneration = owner.connectGeneration.get()
            )

        /**
         * The code is stored as text, so 17 becomes "17" and null stays null.
         */
        private fun buildStageError(
            fatal: Boolean,
            status: Int?,
            owner: StageTelemetry,
            reasonClass: DisconnectReason,
            stage: EventStage
        ): SafeDiagnosticEvent =
            SafeDiagnosticEvent(
                EventName.StageError,
                severity = if (fatal) Severity.Error else Severity.Warn,
                category = Category.Abnormal,
                detail = Detail.Failed,
                errorCode = status?.toString(),
                reason = reasonClass,
                stage = stage,
                fatal = fatal,
                connectGeneration = owner.connectGeneration.get()
            )

        /**
         * A failed Connect stage gets reason ConnectFailed and any other failed stage gets
         * General; success gets none.
         */
        private fun buildStageEvent(
            isSuccess: Boolean,
            elapsedMs: Long?,
            owner: StageTelemetry,
            stage: EventStage?,
            status: Int?
        ): SafeDiagnosticEvent =
            SafeDiagnosticEvent(
                if (isSuccess) EventName.StageSucceeded else EventName.StageFailed,
                severity = if (isSuccess) Severity.Info else Severity.Error,
                category = if (isSuccess) Category.Normal else Category.Abnormal,
                detail = if (isSuccess) Detail.Ok else Detail.Failed,
                tier = ChannelTier.Primary,
                durationMs = elapsedMs ?: run {
                    // Without elapsedMs the duration is measured as in emitWithElapsed.
                    val base = owner.durationBase.get()
                    (owner.recorder.monotonicTimeMillis() - base).coerceAtLeast(0L)
                },
                reason = if (isSuccess) null
                else (if (stage == EventStage.Connect) DisconnectReason.ConnectFailed else DisconnectReason.General),
                stage = stage,
                statusCodeValue = status,
                connectGeneration = owner.connectGeneration.get()
            )

        /**
         * Always the Recording stage and category; a failure is only Warn, not Error.
         */
        private fun buildRecorderStatus(
            isSuccess: Boolean,
            owner: StageTelemetry,
            status: Int?
        ): SafeDiagnosticEvent =
            SafeDiagnosticEvent(
                EventName.RecorderStatus,
                severity = if (isSuccess) Severity.Info else Severity.Warn,
                category = Category.Recording,
                detail = if (isSuccess) Detail.Ok else Detail.Failed,
                reason = if (isSuccess) null else DisconnectReason.General,
                stage = EventStage.Recording,
                statusCodeValue = status,
                connectGeneration = owner.connectGeneration.get()
            )

        /**
         * previous and rid take the transition's from and to; emitWithElapsed passes no
         * transition, leaving both null.
         */
        private fun buildTransitionEvent(
            isSuccess: Boolean,
            transition: RtcStateTransition?,
            stage: EventStage?,
            owner: StageTelemetry,
            elapsedMs: Long,
            status: Int?
        ): SafeDiagnosticEvent =
            SafeDiagnosticEvent(
                if (isSuccess) EventName.TransitionSucceeded else EventName.TransitionFailed,
                severity = if (isSuccess) Severity.Info else Severity.Error,
                category = if (isSuccess) Category.Normal else Category.Abnormal,
                detail = if (isSuccess) Detail.Ok else Detail.Failed,
                durationMs = elapsedMs,
                reason = if (isSuccess) null
                else (if (stage == EventStage.Connect) DisconnectReason.ConnectFailed else DisconnectReason.General),
                stage = stage,
                previous = transition?.from,
                rid = transition?.to,
                statusCodeValue = status,
                connectGeneration = owner.connectGeneration.get()
            )
    }
}
