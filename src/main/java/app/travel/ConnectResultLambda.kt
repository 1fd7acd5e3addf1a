/*
 * Runs one RTC channel join for a given connect generation and reports the outcome only if that
 * attempt is still current. Success is only logged. Any failure other than cancellation is logged
 * and handed to the session's onFatal.
 */
package app.travel

import app.rtc.RtcConfig
import cn.zalterio.opensdk.LogLevel
import cn.zalterio.opensdk.ModeValue
import cn.zalterio.opensdk.SDKError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import logging.ZalteRioLogger as SdkLogger

internal class ConnectResultLambda(
    private val session: TravelClient,
    private val rtcConfig: RtcConfig,
    private val generation: Long,
    private val isRecovery: Boolean,
    private val travelId: String
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    try {
      // adventureEntryMode is read from the active travel when the join starts. With no active
      // travel it is false.
      session.rtcSession.joinChannel(
          config = rtcConfig,
          timeout = session.config.callbackTimeoutMs,
          connectGen = generation,
          adventureEntryMode = session.activeTravel?.mode == ModeValue.Adventure,
          isRecovery = isRecovery
      )
      // generation must match rtcGeneration and the travel must still be active, so a join from an
      // older attempt or another travel logs nothing.
      if (scope.isActive && session.rtcGeneration == generation &&
          session.activeTravel?.encryptedTravelId == travelId) {
        SdkLogger.log(LogLevel.INFO, "rtc.connect.success", null) {
          "travelId=$travelId"
        }
      }
    } catch (cancelled: CancellationException) {
      // Cancellation is rethrown before the generic catch, so a cancelled join is never logged as
      // a connect failure and never reaches onFatal.
      throw cancelled
    } catch (error: Throwable) {
      // The same staleness guard as on success applies here, so a failure from an older or
      // cancelled attempt is dropped silently.
      if (scope.isActive && session.rtcGeneration == generation &&
          session.activeTravel?.encryptedTravelId == travelId) {
        SdkLogger.log(LogLevel.ERROR, "rtc.connect.failed", error) {
          "travelId=$travelId, ${SdkLogger.describeForLog(error)}"
        }
        // An error that is already an SDKError is passed on as it is. Any other error is wrapped
        // in a new SDKError with code 106002, together with the original error.
        session.onFatal(error as? SDKError ?: SDKError(106002, error))
      }
    }
  }
}
