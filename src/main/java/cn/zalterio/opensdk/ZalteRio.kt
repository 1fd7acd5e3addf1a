package cn.zalterio.opensdk

import android.content.Context
import android.os.Looper
import android.view.SurfaceView
import logging.ZalteRioLogger
import telemetry.InternalTelemetryOptions
import app.travel.SdkEntry

/** Facade object for SDK lifecycle, conversation control, and video access. */
public object ZalteRio {

    private fun requireMainThread(operation: String) {
        // Threads without a Looper get null from myLooper(), so background threads fail this check
        // too, and check() throws IllegalStateException with the message below.
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "ZalteRio.$operation must be called on the Android main thread."
        }
    }

    /** Semantic SDK version string. */
    public val VERSION: String
        get() = "0.2.3"

    /** Initializes the SDK using the given application [context] and [config]. */
    public fun initialize(context: Context, config: SDKConfig) {
        // A new default InternalTelemetryOptions is built on every initialize call; telemetry
        // settings are not taken from config.
        SdkEntry.initialize(context, config, InternalTelemetryOptions())
    }

    /**
     * Replaces the token with [token].
     */
    public fun updateToken(token: String) {
        // Only whether the token is blank is logged, so the token value itself stays out of the
        // logs.
        ZalteRioLogger.debug("sdk.updateToken") { "empty=${token.isBlank()}" }
        SdkEntry.getInstance().updateToken(token)
    }

    /**
     * Starts a new session for [ticket].
     */
    public suspend fun startTravel(ticket: String): StartTravelData {
        val sdk = SdkEntry.getInstance()
        return sdk.startTravel(ticket)
    }

    /**
     * Starts a new session for [ticket] with optional [maxExperienceTimeSec].
     */
    public suspend fun startTravel(ticket: String, maxExperienceTimeSec: Int?): StartTravelData {
        val sdk = SdkEntry.getInstance()
        return sdk.startTravel(ticket, maxExperienceTimeSec)
    }

    /**
     * Pauses the current travel.
     */
    public suspend fun pauseTravel(): TravelStateData {
        val sdk = SdkEntry.getInstance()
        return sdk.pauseTravel()
    }

    /**
     * Resumes the current travel.
     */
    public suspend fun resumeTravel(): TravelStateData {
        val sdk = SdkEntry.getInstance()
        return sdk.resumeTravel()
    }

    /**
     * Rewinds the current travel to [rewindToSec].
     */
    public suspend fun rewindTravel(rewindToSec: Double): RewindTravelData {
        val sdk = SdkEntry.getInstance()
        return sdk.rewindTravel(rewindToSec)
    }

    /**
     * Sends [content] as instruction input.
     */
    public suspend fun sendInstruct(content: String): SendInstructData {
        val sdk = SdkEntry.getInstance()
        return sdk.sendInstruct(content)
    }

    /**
     * Ends the current travel.
     */
    public suspend fun endTravel(): EndTravelData {
        val sdk = SdkEntry.getInstance()
        return sdk.endTravel()
    }

    /**
     * Creates a new [android.view.SurfaceView] for the remote video stream.
     *
     * Call only after [initialize] succeeded.
     * @throws IllegalStateException when called off the Android main thread
     */
    public fun attachVideo(): android.view.SurfaceView {
        val sdk = SdkEntry.getInstance()
        // The thread check runs before the closed check and before any view is created, so a
        // wrong-thread call leaves no view behind.
        requireMainThread("attachVideo")
        sdk.ensureNotClosed()
        ZalteRioLogger.debug("rtc.attachVideo")
        // Each call creates a new remote view, so callers should keep the returned SurfaceView
        // rather than call this again for the same stream.
        return sdk.rtcSession.createAndAttachRemoteView()
    }

    /**
     * Sends an [AdventureCommand].
     *
     * @throws IllegalStateException when called off the Android main thread
     */
    public fun sendCommand(command: AdventureCommand) {
        val sdk = SdkEntry.getInstance()
        requireMainThread("sendCommand")
        sdk.sendCommand(command)
    }

    /** Registers a [ZalteRioListener]. */
    public fun addListener(listener: ZalteRioListener) {
        val sdk = SdkEntry.getInstance()
        sdk.ensureNotClosed()
        ZalteRioLogger.verbose("runtime.listener.add")
        sdk.eventDispatcher.addListener(listener)
    }

    /** Removes a previously registered [ZalteRioListener]. */
    public fun removeListener(listener: ZalteRioListener) {
        val sdk = SdkEntry.getInstance()
        // Removal goes through the same closed check as adding, so listeners cannot be detached
        // once the SDK is closed.
        sdk.ensureNotClosed()
        ZalteRioLogger.verbose("runtime.listener.remove")
        sdk.eventDispatcher.removeListener(listener)
    }
}
