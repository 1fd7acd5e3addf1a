/*
 * Upload base URL plus project and logstore; printing shows only the "project/logstore" path.
 */
package telemetry.transport

import okhttp3.HttpUrl

public data class SlsTarget(
    public val uploadBaseUrl: HttpUrl,
    public val project: String,
    public val logstore: String,
) {
    public fun logstorePath(): String = "$project/$logstore"

    override fun toString(): String = "SlsTarget(${logstorePath()})"
}
