package app.travel

import cn.zalterio.opensdk.EndTravelData

internal class EndTravelLambda(
    private val session: TravelClient
) : suspend () -> EndTravelData {
    /**
     * Runs session.finishTravel and passes its result back unchanged.
     */
    override suspend operator fun invoke(): EndTravelData {
        return session.finishTravel()
    }
}
