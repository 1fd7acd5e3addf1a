package app.rtc

import com.alivc.rtc.AliRtcEngine.AliRtcAudioVolumeObserver
import logging.ZalteRioLogger

/** Volume reports are only logged; setupEngine registers this while INFO is logged. */
internal class AudioVolumeObserver : AliRtcAudioVolumeObserver {
    override fun onAudioVolume(userId: String?, volume: Int) {
        ZalteRioLogger.info("rtc.audio.volume") { "userId=${ZalteRioLogger.maskSecret(userId)}, volume=$volume" }
    }
}
