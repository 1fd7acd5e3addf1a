/*
 * Wraps a stream mode string; serializes as the bare string, not as an object.
 */
package cn.zalterio.opensdk

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Mode of the stream.
 */
@Serializable
@JvmInline
value class ModeValue(val rawValue: String) {
    /**
     * Predefined modes; the constructor still accepts any other string.
     */
    companion object {
        val Adventure = ModeValue("adventure")
        val Directing = ModeValue("directing")
        val Acting = ModeValue("acting")
    }
}
