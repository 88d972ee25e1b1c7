package io.toro.martini.tracker;

/**
 * Stores tracked documents with their states and properties. The library's caller implements it.
 *
 */
public interface TrackerRepository {

    /**
     * @param name Name of the document type.
     * @return The document type of that name, created if it does not exist yet.
     */
    Document.Type createOrGetType(String name);

    /**
     * @param document Document to store.
     */
    void save(Document document);

    /**
     * @param document Stored document.
     * @param state Name of the state the document moved to.
     * @param content Content recorded at that state.
     */
    void addState(Document document, String state, byte[] content);

    /**
     * @param document Stored document.
     * @param key Name of the property.
     * @param value Value of the property.
     */
    void addProperty(Document document, String key, String value);
}
