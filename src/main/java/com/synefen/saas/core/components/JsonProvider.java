/*
 * Thin wrapper over the Jackson ObjectMapper that Spring injects, for reading and writing JSON. It
 * turns Jackson's checked exceptions into UncheckedIOException, so callers need no throws clause.
 */
package com.synefen.saas.core.components;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

import org.springframework.stereotype.Component;

@Component
public class JsonProvider {

    private final ObjectMapper objectMapper;

    /**
     * Uses the injected mapper, so any features configured on it apply here too.
     */
    public JsonProvider(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * JSON 转对象，json 为 null 时返回 null
     */
    public <T> T getData(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return objectMapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            // Malformed JSON, or JSON that does not fit the target type, surfaces here as an
            // unchecked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 对象转 JSON
     */
    public String getJson(Object data) {
        try {
            return objectMapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
