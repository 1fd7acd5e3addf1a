package wire

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets the User-Agent header on every request of the client it is added to.
 */
internal class UserAgentInterceptor(private val userAgent: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
}
