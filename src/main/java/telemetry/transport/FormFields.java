/*
 * Appends one SlsContent built from key and value to the destination list.
 */
package telemetry.transport;

import java.util.List;

public abstract class FormFields {
    public static void addField(String key, String value, List destination) {
        destination.add(new SlsContent(key, value));
    }
}
