package app.travel

import cn.zalterio.opensdk.SendInstructData

internal class SendInstructLambda(
    private val session: TravelClient,
    private val travelId: String,
    private val content: String
) : suspend () -> SendInstructData {
  /**
   * The result of session.prompt is passed back unchanged.
   */
  override suspend operator fun invoke(): SendInstructData {
    return session.prompt(travelId, content)
  }
}
