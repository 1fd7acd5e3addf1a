/*
 * Subclass of IllegalArgumentException, so catching that type also catches this one.
 */
package telemetry.transport

public class ValidationException(message: String) : IllegalArgumentException(message)
