/*
 * Wraps a successful channel element in a NormalEvent; a failed or closed result gives null.
 */
package telemetry2

import kotlinx.coroutines.channels.ChannelResult

class ChannelResultMapper(
    private val result: ChannelResult<ChannelElement>
) {
    fun map(): NormalEvent? = result.getOrNull()?.let(::NormalEvent)
}
