package io.toro.martini.http;

import org.apache.http.protocol.HttpContext;

/**
 * A simple convenience wrapper around {@link org.apache.http.protocol.BasicHttpContext} that adds a means to attempt to
 * fetch the value of an attribute stored in this context with an unchecked conversion.
 *
 */
class BasicHttpContext extends org.apache.http.protocol.BasicHttpContext {

    BasicHttpContext() {
        super();
    }

    BasicHttpContext(HttpContext parentContext) {
        super(parentContext);
    }

    /**
     * Attempts to get the value of the attribute stored with {@code key}.
     *
     * @param key The key of the value.
     * @param <T> The type of the object to return.
     * @return The value of {@code key} or {@code null} if it is not found.
     */
    <T> T get(String key) {
        // Returns null both when the key is absent and when it maps to null; the two cases cannot
        // be told apart.
        return getOrDefault(key, null);
    }

    <T> T getOrDefault(String key, T defaultValue) {
        Object attribute = getAttribute(key);

        if (attribute == null) {
            return defaultValue;
        }

        return (T) attribute;
    }

    <T> T remove(String key) {
        // The cast is unchecked, so a type mismatch surfaces as a ClassCastException at the
        // caller's assignment, not here.
        return (T) removeAttribute(key);
    }
}
