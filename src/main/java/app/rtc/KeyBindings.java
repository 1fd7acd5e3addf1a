/*
 * Holds two process-wide constants set once in a static initializer: a fixed action-to-key map and
 * the shared default JSON configuration.
 */
package app.rtc;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import kotlinx.serialization.json.Json;

public abstract class KeyBindings {

    /** Default key bindings, keyed by action name. */
    public static final Map<String, String> defaultBindings;

    public static final Json.Default jsonConfig;

    static {
        // Four entries, for example "Attack" maps to "J"; Kotlin mapOf keeps the listed order when
        // iterating.
        defaultBindings = MapsKt.mapOf(new Pair[] { TuplesKt.to("Jump", "Space"), TuplesKt.to("Attack", "J"), TuplesKt.to("Squat", "K"), TuplesKt.to("Sprint", "L") });
        jsonConfig = Json.Default;
    }
}
