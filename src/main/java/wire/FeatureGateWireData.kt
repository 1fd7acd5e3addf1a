/*
 * Holds a feature-gate payload whose encoding is handed to FeatureGateWireSerializer, with
 * equality, hashing and text written by hand. All three go over the six fields in declaration
 * order, so instances act as values in sets and as map keys.
 */
package wire

import kotlinx.serialization.Serializable

@Serializable(with = FeatureGateWireSerializer::class)
public class FeatureGateWireData(
    public val enabled: Boolean = true,
    public val minSupportedVersion: String? = null,
    public val message: String? = null,
    public val refreshAfterSec: Int? = null,
    public val slsEnabled: Boolean = true,
    public val rid: String? = null,
) {
    override fun toString(): String = "FeatureGateWireData(enabled=$enabled, minSupportedVersion=$minSupportedVersion, message=$message, refreshAfterSec=$refreshAfterSec, slsEnabled=$slsEnabled, rid=$rid)"

    /**
     * Folds each field in with the 31-multiplier scheme; a null field adds 0 through Kotlin's
     * nullable hashCode, and Int overflow wraps. With all defaults: true gives 1231, then 38161,
     * 1182991, 36672721, 1136855582, and the last step wraps to 882784674.
     */
    override fun hashCode(): Int {
        var result = enabled.hashCode()
        result = 31 * result + minSupportedVersion.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + refreshAfterSec.hashCode()
        result = 31 * result + slsEnabled.hashCode()
        result = 31 * result + rid.hashCode()
        return result
    }

    /**
     * Equal only when every field matches by ==, so two instances that both leave a field null
     * agree on it.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FeatureGateWireData) return false
        if (enabled != other.enabled) return false
        if (minSupportedVersion != other.minSupportedVersion) return false
        if (message != other.message) return false
        if (refreshAfterSec != other.refreshAfterSec) return false
        if (slsEnabled != other.slsEnabled) return false
        if (rid != other.rid) return false
        return true
    }
}
