package io.toro.martini.http;

import com.google.common.io.ByteStreams;

import io.toro.martini.tracker.Tracker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A decorating {@code InputStream} that writes the contents of the delegate to a {@code Tracker}.
 * <p>
 * Note that this will consume the entire contents of the stream passed to this implementation in memory. <b>This may
 * cause out of memory exceptions</b> if the contents of the underlying stream are large.
 *
 */
final class StateWritingInputStream extends InputStream {
    private static final Logger logger = LoggerFactory.getLogger(StateWritingInputStream.class);
    private static final byte[] EMPTY = new byte[0];

    private final String state;
    private final Tracker tracker;
    private final ByteArrayInputStream delegate;
    private byte[] content;

    /**
     * Copies the contents of {@code source} into memory; they are written to {@code state} of {@code tracker} when this
     * stream is closed.
     *
     * @param state Name of state in {@code tracker} which this {@code InputStream} will use to store its contents.
     * @param tracker Tracker which will keep track of this {@code InputStream}'s contents copied to memory.
     * @param source An {@code InputStream} whose contents to simply copy into memory.
     */
    StateWritingInputStream(String state, Tracker tracker, InputStream source) {
        // Source is checked before the state and tracker, so a null source is reported first.
        Objects.requireNonNull(source, "null source");
        this.state = Objects.requireNonNull(state, "null state");
        this.tracker = Objects.requireNonNull(tracker);

        // Read the whole source into memory; on failure the state is recorded with empty contents
        content = EMPTY;
        try {
            // The source is fully drained here; later reads come only from the in-memory copy.
            content = ByteStreams.toByteArray(source);
        } catch (IOException e) {
            logger.warn("Failed to copy contents of input stream '{}' due to an i/o exception. " +
                        "State '{}' of tracker '{}' will have no contents.", source, state, tracker.id(), e);
        }

        delegate = new ByteArrayInputStream(content);
    }

    @Override
    public int read() throws IOException {
        return delegate.read();
    }

    @Override
    public int read(byte b[]) throws IOException {
        return delegate.read(b);
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        return delegate.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // The state is recorded before the delegate is closed, and again on every call, since
        // close is not guarded.
        tracker.moveTo(state, content);
        delegate.close();
        super.close();
    }
}
