/*
 * Serializable command made of three strings: translation, rotation and interaction.
 */
package cn.zalterio.opensdk

import kotlinx.serialization.Serializable

@Serializable
data class AdventureCommand(
    val translation: String,
    val rotation: String,
    val interaction: String,
)
