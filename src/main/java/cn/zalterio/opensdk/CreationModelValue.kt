/*
 * Inline serializable wrapper over a raw string, with two predefined values; other strings are
 * also accepted.
 */
package cn.zalterio.opensdk

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class CreationModelValue(val rawValue: String) {
    companion object {
        val Simple = CreationModelValue("simple")
        val ScriptList = CreationModelValue("scriptlist")
    }
}
