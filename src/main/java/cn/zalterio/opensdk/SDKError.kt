/*
 * Exception whose message embeds the integer code; raw holds optional extra data.
 */
package cn.zalterio.opensdk

class SDKError(
    val code: Int,
    val raw: Any? = null,
) : Exception("Happy Oyster SDK error: $code")
