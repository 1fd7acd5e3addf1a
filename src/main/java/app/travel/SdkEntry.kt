/*
 * Keeps one process-wide TravelClient, built through a replaceable factory, and replaces it each
 * time initialize runs. initialize checks the model, then under a lock reserves the start of any
 * existing client, reconfigures logging, builds a telemetry recorder and a new client, closes the
 * old client and publishes the new one. getInstance reads the published client without locking and
 * throws 100001 until an initialize has succeeded. The default factory builds an OkHttp client
 * with one timeout for every phase, plus a user-agent interceptor when a user agent is available.
 */
package app.travel

import android.content.Context
import app.rtc.RtcSessionManager
import cn.zalterio.opensdk.SDKConfig
import cn.zalterio.opensdk.SDKError
import java.util.concurrent.TimeUnit
import logging.ZalteRioLogger
import okhttp3.OkHttpClient
import telemetry.InternalTelemetryOptions
import telemetry.TelemetryBootstrap
import telemetry.TelemetryRecorder
import wire.ApiClient
import wire.ModelUrls
import wire.UserAgentInterceptor

internal object SdkEntry {
    /**
     * Serializes initialize calls so only one replacement runs at a time, while the volatile
     * instance lets getInstance see the published client without taking the lock.
     */
    private val lock = Any()

    @Volatile
    private var instance: TravelClient? = null

    /**
     * A different SessionFactory can be installed here; the default one falls back to a fresh
     * TelemetryRecorder when the recorder is null.
     */
    @Volatile
    var factory: SessionFactory = SessionFactory { context, config, recorder ->
        createClient(context, config, recorder ?: TelemetryRecorder())
    }

    private fun createClient(
        context: android.content.Context,
        config: SDKConfig,
        recorder: TelemetryRecorder,
    ): TravelClient {
        val userAgent = UserAgentBuilder.buildUserAgent(context)
        // One value bounds all four timeouts, so a callbackTimeoutMs of 5000 limits the whole
        // call, and also each connect, read and write, to 5 seconds.
        val httpClient = OkHttpClient.Builder()
            .callTimeout(config.callbackTimeoutMs, TimeUnit.MILLISECONDS)
            .connectTimeout(config.callbackTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(config.callbackTimeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(config.callbackTimeoutMs, TimeUnit.MILLISECONDS)
            .apply {
                // With a blank user agent no interceptor is added, and requests go out without
                // this header.
                if (userAgent.isNotBlank()) {
                    addInterceptor(UserAgentInterceptor(userAgent))
                }
            }
            .build()
        return TravelClient(
            config = config,
            apiClient = ApiClient(
                config = config,
                userAgent = userAgent,
                httpClient = httpClient,
                modelUrl = ModelUrls.buildModelUrl(config.apiHost, config.model),
                telemetry = recorder,
            ),
            rtcManager = RtcSessionManager(context, recorder),
            clientIdentity = UserAgentBuilder.buildClientIdentity(context),
            runtimeExecution = RuntimeExecution(recorder),
        )
    }

    fun initialize(
        context: android.content.Context,
        config: SDKConfig,
        telemetryOptions: InternalTelemetryOptions,
    ) {
        // Checked before the lock, so a blank model fails with 100002 and the existing client is
        // left untouched.
        if (config.model.isBlank()) {
            throw SDKError(100002, "SDKConfig.model must not be blank")
        }
        synchronized(lock) {
            val existing = instance
            // When the current client refuses the reservation, reinitialization fails with 103004
            // and nothing is replaced.
            if (existing != null && !existing.tryReserveStart()) {
                throw SDKError(103004)
            }
            val previousLogLevel = ZalteRioLogger.level
            ZalteRioLogger.configure(
                level = config.logLevel,
                logcatEnabled = config.logcatEnabled,
                handler = config.logHandler,
            )
            ZalteRioLogger.info("sdk.initialize") { describeConfig(config, existing) }
            // A reservation taken above must be given back if any later step throws; the flag is
            // cleared only once the old client is closed, so the finally block skips it.
            var shouldReleaseReservation = existing != null
            try {
                val recorder = TelemetryRecorder(
                    telemetrySink = TelemetryBootstrap.createRecorder(
                        context = context,
                        config = config,
                        options = telemetryOptions,
                    ),
                )
                val nextInstance = factory.create(
                    context.applicationContext,
                    config,
                    recorder,
                )
                // The old client is closed only after the new one is built, so a failing recorder
                // or factory leaves it in service.
                existing?.close()
                shouldReleaseReservation = false
                instance = nextInstance
            } finally {
                if (shouldReleaseReservation) {
                    existing?.releaseStartReservation()
                }
            }
        }
    }

    fun getInstance(): TravelClient {
        return instance ?: throw SDKError(100001)
    }

    private fun describeConfig(config: SDKConfig, existingInstance: TravelClient?): String {
        // The model is trimmed for the log, and reinitialize is true whenever a client is being
        // replaced.
        return "apiHost=${config.apiHost}, model=${config.model.trim()}, callbackTimeoutMs=${config.callbackTimeoutMs}, reinitialize=${existingInstance != null}"
    }
}
