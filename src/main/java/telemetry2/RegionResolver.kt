/*
 * Maps an API host to a region by stripping the scheme and path, parsing the host and checking its
 * labels.
 */
package telemetry2

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal fun resolveRegion(apiHost: String): ApiRegion {
    val host = apiHost.trim()
        .removePrefix("https://")
        .removePrefix("http://")
        .substringBefore('/')
        .trim()
    val labels = ("https://$host").toHttpUrlOrNull()
        ?.host
        ?.trimEnd('.')
        ?.split('.')
        ?: emptyList()
    // The fourth label from the end carries the region prefix.
    return if (labels.size >= 4 && labels[labels.size - 4].startsWith("us-", ignoreCase = true)) {
        ApiRegion.US
    } else {
        ApiRegion.DEFAULT
    }
}
