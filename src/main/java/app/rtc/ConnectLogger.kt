package app.rtc

import logging.ZalteRioLogger

internal object ConnectLogger {
    /** Identity values are masked and the token is never logged, only whether one is present. */
    fun logConnectBegin(config: RtcConfig, timeoutMs: Long) {
        ZalteRioLogger.info("rtc.connect.begin") {
            "appId=${ZalteRioLogger.maskSecret(config.appId)}, " +
                "channelId=${ZalteRioLogger.maskSecret(config.channelId)}, " +
                "userId=${ZalteRioLogger.maskSecret(config.userId)}, role=${config.role}, " +
                "hasToken=${config.token.isNotBlank()}, expireAt=${config.expireAt}, timeoutMs=$timeoutMs"
        }
    }
}
