/*
 * Holds only a shared instance and declares no other members.
 */
package telemetry.transport;

public final class UploadDefaults {
    public static final UploadDefaults instance = new UploadDefaults();
}
