package wire

import kotlinx.serialization.Serializable

/**
 * Request to start a travel session.
 *
 * @property ticket    Travel ticket (required).
 * @property maxExperienceTimeSec    Client-side max experience time in seconds.
 * @property userAgent    Client User-Agent string.
 */
@Serializable
internal data class StartTravelRequest(
    val ticket: String,
    val maxExperienceTimeSec: Int? = null,
    val userAgent: String? = null,
)
