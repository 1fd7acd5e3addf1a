package wire

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Builds the apps endpoint URL for a model on the given API host.
 */
internal object ModelUrls {
    fun buildModelUrl(
        apiHost: String,
        model: String,
    ): HttpUrl {
        val normalizedHost = apiHost.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
            .trim()

        // toHttpUrl throws IllegalArgumentException if the host is blank or invalid.
        return "https://$normalizedHost"
            .toHttpUrl()
            .newBuilder()
            .addPathSegments("api/v2/apps")
            .addPathSegment(model.trim())
            .build()
    }
}
