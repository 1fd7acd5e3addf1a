/*
 * Message that carries an upload result tagged with its generation.
 */
package telemetry2

import telemetry.transport.UploadResult

data class AuthCompleted(
    val generation: Long,
    val result: UploadResult,
) : DispatchMessage
