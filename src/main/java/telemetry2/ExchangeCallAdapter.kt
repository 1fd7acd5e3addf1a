/*
 * Wraps a credential client so callers build credential-exchange calls from input.
 */
package telemetry2

import telemetry.transport.CredentialClient

class ExchangeCallAdapter(private val exchange: CredentialClient) {
    fun newExchangeCall(input: String) = exchange.requestCredential(input)
}
