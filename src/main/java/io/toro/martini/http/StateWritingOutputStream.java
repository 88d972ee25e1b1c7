package io.toro.martini.http;

import io.toro.martini.tracker.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

/**
 * A decorating {@code OutputStream} that passes writes on to the delegate and writes what was written to a
 * {@code Tracker} when it is closed.
 * <p>
 * Note that this keeps everything written through it in memory.
 *
 */
final class StateWritingOutputStream extends OutputStream {
    private final String state;
    private final Tracker tracker;
    private final OutputStream delegate;
    /**
     * Grows with every byte written and is never cleared, so the whole stream is held until close.
     */
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();

    /**
     * @param state Name of state in {@code tracker} which this {@code OutputStream} will use to store what was written.
     * @param tracker Tracker which will keep track of what was written.
     * @param out The {@code OutputStream} that writes are passed on to.
     */
    StateWritingOutputStream(String state, Tracker tracker, OutputStream out) {
        this.state = Objects.requireNonNull(state, "null state");
        this.tracker = Objects.requireNonNull(tracker);
        this.delegate = Objects.requireNonNull(out, "null out");
    }

    @Override
    public void write(int b) throws IOException {
        // The delegate is written first, so bytes it rejects with an exception are never recorded.
        delegate.write(b);
        content.write(b);
    }

    @Override
    public void write(byte b[], int off, int len) throws IOException {
        delegate.write(b, off, len);
        content.write(b, off, len);
    }

    /**
     * Flushing records nothing; only close reports the content.
     */
    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public void close() throws IOException {
        // The state is recorded before the delegate closes. A second close records it again, and a
        // failing moveTo leaves the delegate open.
        tracker.moveTo(state, content.toByteArray());
        delegate.close();
    }
}
