package app.travel

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class StringContinuation(
    private val owner: TravelClient,
    impl: ContinuationImpl,
) : ContinuationImpl(impl) {
    var travelId: String? = null
    var value: Any? = null

    lateinit var result: Any
    var resumeState: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        // Flags the state as resumed so the owner continues from its saved label.
        resumeState = resumeState or Int.MIN_VALUE
        // Resumes by calling prompt again with this continuation, passing null in place of the
        // travel id.
        return owner.prompt(null, this)
    }
}
