package app.travel

internal class LookupLambda(
    private val session: TravelClient,
    private val travelId: String,
    private val content: String
) : suspend () -> Any? {
  /**
   * The result of session.prompt is passed back unchanged, including null.
   */
  override suspend operator fun invoke(): Any? {
    return session.prompt(travelId, content)
  }
}
