/*
 * Immutable value pairing an id and content with an acceptance flag, serializable via
 * kotlinx.serialization.
 */
package cn.zalterio.opensdk

import kotlinx.serialization.Serializable

@Serializable
data class SendInstructData(
    val encryptedTravelId: String,
    val content: String,
    val accepted: Boolean
)
