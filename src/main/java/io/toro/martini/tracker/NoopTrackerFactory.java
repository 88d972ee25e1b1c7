/*
 * Hands out trackers that keep only the id passed to create and ignore every state and property,
 * and reports support for every source. RepositoryRecordingTrackerFactory uses INSTANCE for any
 * source it does not itself support.
 */
package io.toro.martini.tracker;

/**
 * A {@link TrackerFactory} whose trackers record nothing.
 *
 */
public final class NoopTrackerFactory implements TrackerFactory {
    public static final NoopTrackerFactory INSTANCE = new NoopTrackerFactory();

    private NoopTrackerFactory() {
    }

    @Override
    public Tracker create(String id, Object source) {
        return new Tracker() {
            @Override
            public String id() {
                return id;
            }

            @Override
            public void moveTo(String state, byte[] content) {
            }

            @Override
            public void put(String key, String value) {
            }
        };
    }

    @Override
    public boolean supports(Object source) {
        return true;
    }
}
