/*
 * Stand-in for the outside platform: objects from JSON text, through Jackson (a JSON object becomes a Map,
 * true/false become Booleans).
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class SerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException("Bad JSON for " + type.getName() + ": " + json, e);
        }
    }
}
