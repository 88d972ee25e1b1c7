/*
 * Builds the tracker document for a trackable HTTP context, taking sender, receiver and type from
 * the context and stamping it with the current time.
 */
package io.toro.martini.http;

import io.toro.martini.tracker.Document;
import io.toro.martini.tracker.RepositoryRecordingTrackerFactory;
import io.toro.martini.tracker.TrackerRepository;

/**
 * A factory of {@link io.toro.martini.tracker.Tracker}s that records documents into a repository for objects of type
 * {@link io.toro.martini.http.TrackableHttpContext}.
 *
 */
public final class HttpContextTrackerFactory extends RepositoryRecordingTrackerFactory<TrackableHttpContext> {

    public HttpContextTrackerFactory(TrackerRepository repository) {
        super(repository);
    }

    @Override
    protected Document createDocument(String id, TrackableHttpContext source) {
        Document.Type type = createOrGetType(source.documentTypeId());
        long now = System.currentTimeMillis();

        // The context's internal id replaces the passed id; when the context has none,
        // internalId() yields a newly generated one.
        String internalIdToUse = id;
        if (source.internalId() != null) {
            internalIdToUse = source.internalId();
        }

        // The external id is the creation time in milliseconds as text, the same value as the
        // timestamp field.
        return Document.builder()
                .internalId(internalIdToUse)
                .externalId(now + "")
                .senderId(source.senderId())
                .receiverId(source.receiverId())
                .username("Anonymous")
                .type(type)
                .timestamp(now)
                .build();
    }

    @Override
    public boolean supports(Object source) {
        // Contexts with scope NONE get no tracker, and an unset scope counts as ALL.
        return source instanceof TrackableHttpContext &&
                ((TrackableHttpContext) source).scope() != TrackableHttpContext.Scope.NONE;
    }
}
