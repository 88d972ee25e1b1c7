package io.toro.martini.http;

import com.google.common.base.Preconditions;

import io.toro.martini.tracker.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * An implementation of an {@link org.apache.http.HttpEntity} designed to wrap the content of a simple entity and then
 * upon closing archive the simple entity contents to a {@link io.toro.martini.tracker.Tracker}.
 *
 */
final class StateTrackingHttpEntity extends HttpEntityWrapper {
    private final Tracker tracker;
    private final String stateName;


    StateTrackingHttpEntity(HttpEntity wrappedEntity, Tracker tracker, String stateName) {
        super(wrappedEntity);
        // Both are required here; the wrapped entity is passed straight to the superclass.
        this.tracker = Preconditions.checkNotNull(tracker, "null tracker");
        this.stateName = Preconditions.checkNotNull(stateName, "null stateName");
    }

    @Override
    public InputStream getContent() throws IOException {
        // Each call buffers the full content in memory and records it when that stream is closed.
        return new StateWritingInputStream(stateName, tracker, super.getContent());
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Closing the wrapping stream records the written bytes and also closes the caller's
        // outstream.
        try(OutputStream out = new StateWritingOutputStream(stateName, tracker, outstream)) {
            super.writeTo(out);
        }
    }
}
