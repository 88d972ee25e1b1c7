package io.toro.martini.tracker;

/**
 * A {@link TrackerFactory} that saves a document in a {@link TrackerRepository} for each supported source and records
 * the tracker's states and properties against it.
 *
 * @param <T> The type of the sources this factory makes documents of.
 */
public abstract class RepositoryRecordingTrackerFactory<T> implements TrackerFactory {
    private final TrackerRepository repository;

    protected RepositoryRecordingTrackerFactory(TrackerRepository repository) {
        this.repository = repository;
    }

    /**
     * Makes the document to track {@code source} with.
     *
     * @param id Id to track {@code source} with.
     * @param source Object to track.
     * @return The document to save.
     */
    protected abstract Document createDocument(String id, T source);

    protected Document.Type createOrGetType(String name) {
        return repository.createOrGetType(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Tracker create(String id, Object source) {
        // Sources this factory does not support get a tracker that records nothing.
        if (!supports(source)) {
            return NoopTrackerFactory.INSTANCE.create(id, source);
        }

        // The cast is unchecked. supports must accept only instances of T, or createDocument fails
        // with a ClassCastException.
        Document document = createDocument(id, (T) source);
        // The document is saved before the tracker is returned, so the repository never sees
        // states or properties of an unsaved document.
        repository.save(document);
        return new Tracker() {
            @Override
            public String id() {
                // The id reported is the document's internal id, which may differ from the id
                // passed to create.
                return document.internalId();
            }

            @Override
            public void moveTo(String state, byte[] content) {
                repository.addState(document, state, content);
            }

            @Override
            public void put(String key, String value) {
                repository.addProperty(document, key, value);
            }
        };
    }
}
