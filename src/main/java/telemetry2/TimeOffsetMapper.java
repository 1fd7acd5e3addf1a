/*
 * Single-method mapping from a millisecond timestamp to a long offset.
 */
package telemetry2;

public interface TimeOffsetMapper {
    long offset(long timestampMillis);
}
