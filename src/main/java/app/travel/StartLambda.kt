package app.travel

internal class StartLambda(
    private val session: TravelClient
) : suspend () -> Any? {
    /**
     * Runs session.finishTravel and passes its result back unchanged.
     */
    override suspend operator fun invoke(): Any? {
        return session.finishTravel()
    }
}
