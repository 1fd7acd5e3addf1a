/*
 * Wraps one final Object, created per instance, for use as a synchronized monitor.
 */
package telemetry2;

public final class Lock {
    public final Object monitor = new Object();
}
