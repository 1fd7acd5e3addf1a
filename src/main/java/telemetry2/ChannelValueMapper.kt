package telemetry2

import kotlinx.coroutines.channels.ChannelResult

/** 把通道中收到的事件包装为 [EventSignal]；未收到值时返回 null。 */
internal fun eventResultHandler(): suspend (ChannelResult<InternalMessage>) -> EventSignal? = { result ->
    result.getOrNull()?.let { EventSignal(it) }
}
