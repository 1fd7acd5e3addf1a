package wire;

import logging.ZalteRioLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility functions for JSON processing and sanitization.
 */
public final class JsonUtils {
    /**
     * Sanitize a JsonElement by redacting secret fields.
     *
     * String values of the field names in {@link ApiClient#sensitiveKeys} are
     * replaced with masked versions; everything else is copied recursively.
     */
    @NotNull
    public static JsonElement sanitizeFields(@NotNull JsonElement element) {
        if (element instanceof JsonObject) {
            JsonObject obj = (JsonObject) element;
            Iterable<Map.Entry<String, JsonElement>> entries = obj.entrySet();
            // The map is sized so every entry fits without a rehash, with a floor of 16. For
            // example, 12 entries give 12/0.75+1 = 17, while 3 entries give 5, which is raised to
            // 16.
            Map<String, JsonElement> sanitized = new LinkedHashMap<String, JsonElement>(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10)), 16));
            for (Map.Entry<String, JsonElement> entry : entries) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                JsonElement replacement;
                // Only string primitives under a listed key are masked. A listed key that holds an
                // object or array is recursed into, and a number or boolean under it is kept.
                if (ApiClient.sensitiveKeys.contains(key) && value instanceof JsonPrimitive
                        && ((JsonPrimitive) value).isString()) {
                    replacement = JsonElementKt.JsonPrimitive(ZalteRioLogger.mask(((JsonPrimitive) value).getContent()));
                } else {
                    replacement = sanitizeFields(value);
                }
                // LinkedHashMap keeps the input key order in the output.
                sanitized.put(key, replacement);
            }
            return new JsonObject(sanitized);
        }
        if (element instanceof JsonArray) {
            Iterable<JsonElement> items = (JsonArray) element;
            List<JsonElement> sanitizedItems = new ArrayList<JsonElement>(CollectionsKt.collectionSizeOrDefault(items, 10));
            // Elements are sanitized one by one, and their order is kept.
            for (JsonElement item : items) {
                sanitizedItems.add(sanitizeFields(item));
            }
            return new JsonArray(sanitizedItems);
        }
        // Primitives, including JSON null, are returned as the same instance.
        return element;
    }

    /**
     * Extract a `request_id` (or `requestId`) field from an arbitrary [JsonElement].
     * Returns `null` when the element is not a JSON object or when the field is
     * absent, blank or not a primitive.
     */
    @Nullable
    public static String extractRequestId(@NotNull JsonElement element) {
        JsonObject object = element instanceof JsonObject ? (JsonObject) element : null;
        JsonElement value = object != null ? object.get("request_id") : null;
        // request_id wins whenever it is present, so {"request_id":" ","requestId":"a"} yields
        // null, not "a".
        JsonElement idElement = value != null ? value : object != null ? object.get("requestId") : null;
        JsonPrimitive primitive = idElement instanceof JsonPrimitive ? (JsonPrimitive) idElement : null;
        String text = primitive != null ? primitive.getContent() : null;
        return (text == null || StringsKt.isBlank(text)) ? null : text;
    }

    /**
     * Milliseconds elapsed since [requestStartNanos], a value taken from
     * [System.nanoTime].
     */
    public static long elapsedMillis(long requestStartNanos) {
        // The nanoTime difference stays correct across counter wraparound. toMillis truncates, so
        // 1999999 ns gives 1.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - requestStartNanos);
    }
}
