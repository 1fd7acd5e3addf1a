package app.travel

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class PositionContinuation(
    private val owner: TravelClient,
    impl: ContinuationImpl,
) : ContinuationImpl(impl) {
    var lastSession: TravelClient? = null
    var position: Double = 0.0

    lateinit var result: Any
    var resumeState: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        // Flags the state as resumed so the owner continues from its saved label.
        resumeState = resumeState or Int.MIN_VALUE
        // Resumes by calling rewind again with this continuation, so rewind picks up from
        // resumeState.
        return owner.rewind(0.0, this)
    }
}
