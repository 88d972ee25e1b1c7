package io.toro.martini.tracker;

/**
 * Creates {@link Tracker}s for the objects it supports.
 *
 */
public interface TrackerFactory {

    /**
     * Creates a tracker for {@code source}.
     *
     * @param id Id to track {@code source} with.
     * @param source Object to track.
     * @return A tracker for {@code source}.
     */
    Tracker create(String id, Object source);

    /**
     * @param source Object to track.
     * @return {@code true} if this factory records trackers for {@code source}.
     */
    boolean supports(Object source);
}
