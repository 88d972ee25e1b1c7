package io.toro.martini.tracker;

/**
 * Records the states and properties of one tracked document.
 *
 */
public interface Tracker {

    /**
     * @return The internal id of the tracked document.
     */
    String id();

    /**
     * Moves the tracked document to {@code state}, recording {@code content} with it.
     *
     * @param state Name of the state.
     * @param content Content recorded at that state.
     */
    void moveTo(String state, byte[] content);

    /**
     * Records a property of the tracked document.
     *
     * @param key Name of the property.
     * @param value Value of the property.
     */
    void put(String key, String value);
}
