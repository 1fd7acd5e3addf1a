/*
 * Pairs a response's optional HTTP status with its request id.
 */
package wire

data class ResponseMeta(val httpStatus: Int?, val requestId: String)
