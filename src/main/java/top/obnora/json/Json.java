/*
 * Writes objects to JSON text and reads text back into a given class through one ObjectMapper that
 * all callers share. Jackson's checked exceptions become UncheckedIOException.
 */
package top.obnora.json;

import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON over one shared Jackson ObjectMapper; its checked errors are rethrown unchecked.
 */
public class Json {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String writeValueAsString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // The UncheckedIOException keeps the Jackson exception as its cause.
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T readValue(String content, Class<T> clazz) {
        try {
            return MAPPER.readValue(content, clazz);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

}
