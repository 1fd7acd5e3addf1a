package telemetry2

import kotlinx.coroutines.channels.ChannelResult

/** 记录唤醒通道是否已关闭；收到唤醒时返回 [WakeSignal]。 */
internal fun WorkerChannels.wakeResultHandler(): suspend (ChannelResult<Unit>) -> WakeSignal? = { result ->
    wakeChannelClosed = result.isClosed
    if (result.getOrNull() != null) WakeSignal else null
}
