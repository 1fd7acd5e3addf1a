package app.travel

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class RecordContinuation(
    private val owner: TravelClient,
    impl: ContinuationImpl,
) : ContinuationImpl(impl) {
    var session: TravelClient? = null
    var record: TravelRecord? = null

    lateinit var result: Any
    var resumeState: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        // Flags the state as resumed so the owner continues from its saved label.
        resumeState = resumeState or Int.MIN_VALUE
        // Resumes by calling awaitSettle again with this continuation, passing null for the first
        // argument.
        return owner.awaitSettle(null, this)
    }
}
