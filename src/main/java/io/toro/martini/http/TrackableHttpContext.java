package io.toro.martini.http;

import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedGenerator;

import io.toro.martini.tracker.Tracker;

import java.util.function.Consumer;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Custom implementation of an {@link org.apache.http.protocol.HttpContext} that is aware of a
 * {@link io.toro.martini.tracker.Tracker} instance to save tracked documents with.
 *
 */
public final class TrackableHttpContext extends BasicHttpContext {

    // Generates fallback internal ids for contexts that have none set.
    private static final TimeBasedGenerator ID_GENERATOR = Generators.timeBasedGenerator();

    private static final String KEY_INTERNAL_ID = TrackableHttpContext.class.getSimpleName() + ".ID";
    private static final String KEY_SENDER_ID = TrackableHttpContext.class.getSimpleName() + ".SENDER";
    private static final String KEY_RECEIVER_ID = TrackableHttpContext.class.getSimpleName() + ".RECEIVER";
    private static final String KEY_DOCUMENT_TYPE_ID = TrackableHttpContext.class.getSimpleName() + ".DOC_TYPE";

    private static final String KEY_START_STATE = TrackableHttpContext.class.getSimpleName() + ".START_STATE";
    private static final String KEY_ERROR_STATE = TrackableHttpContext.class.getSimpleName() + ".ERROR_STATE";
    private static final String KEY_SCOPE = TrackableHttpContext.class.getSimpleName() + ".SCOPE";
    private static final String KEY_TRACKER = TrackableHttpContext.class.getSimpleName() + ".TRACKER";

    /**
     * Returns a new instance with the given parent.
     * <p>
     * This implementation sets the receiver id to the path of the provided request's URI, if it has one.
     *
     * @param parent Parent context to base attributes from.
     * @param request Request to set the receiver id from.
     */
    private TrackableHttpContext(HttpContext parent, HttpRequest request) {
        super(parent);

        if (request instanceof HttpUriRequest) {
            // The path may be null for opaque URIs; a null value leaves the receiver id unset.
            String path = ((HttpUriRequest) request).getURI().getPath();
            setAttribute(KEY_RECEIVER_ID, path);
        }
    }

    /**
     * Returns a new instance with the given internal id, sender id, receiver id, document type id, start state, error
     * state, scope, and parent.
     *
     * @param internalId Internal id to use for the request.
     * @param senderId Sender id to use for the request.
     * @param receiverId Receiver id to use for the request.
     * @param documentTypeId Document type id to use for the request.
     * @param startState State name to use for the request.
     * @param errorState State name to use if an error occurs.
     * @param scope Scope to use of request.
     * @param parent Parent context to base attributes from.
     */
    private TrackableHttpContext(String internalId, String senderId, String receiverId, String documentTypeId,
                                 String startState, String errorState, Scope scope, HttpContext parent) {
        // A null argument leaves that attribute unset, so its getter returns the default.
        super(parent);

        setAttribute(KEY_INTERNAL_ID, internalId);
        setAttribute(KEY_SENDER_ID, senderId);
        setAttribute(KEY_RECEIVER_ID, receiverId);
        setAttribute(KEY_DOCUMENT_TYPE_ID, documentTypeId);
        setAttribute(KEY_START_STATE, startState);
        setAttribute(KEY_ERROR_STATE, errorState);
        setAttribute(KEY_SCOPE, scope);
    }

    /**
     * Attempts to retrieve the internal id of this context. If there is no internal id set in this context, a
     * time-based unique identifier is generated and returned instead.
     *
     * @return Internal id.
     */
    String internalId() {
        // The default is computed eagerly, so a UUID is generated even when an id exists.
        return getOrDefault(KEY_INTERNAL_ID, ID_GENERATOR.generate().toString());
    }

    /**
     * Attempts to retrieve the sender id. will default to "local".
     *
     * @return Sender id.
     */
    String senderId() {
        return getOrDefault(KEY_SENDER_ID, "local");
    }

    /**
     * Attempts to retrieve the receiver id. will default to "Unset".
     *
     * @return Receiver id.
     */
    String receiverId() {
        return receiverIdOrDefault("Unset");
    }

    /**
     * Attempts to retrieve the receiver id. If it does not exist, this context will retrieve the provided default value.
     *
     * @param defaultValue Default value to return if the receiver id does not exist.
     * @return Receiver id or default value if non-existent.
     */
    String receiverIdOrDefault(String defaultValue) {
        return getOrDefault(KEY_RECEIVER_ID, defaultValue);
    }

    /**
     * Attempts to retrieve the document type id. will default to "HTTP".
     *
     * @return Document type id.
     */
    String documentTypeId() {
        return getOrDefault(KEY_DOCUMENT_TYPE_ID, "HTTP");
    }

    /**
     * Attempts to retrieve the start state. will default to "Request Started".
     *
     * @return Start state.
     */
    String startState() {
        return getOrDefault(KEY_START_STATE, "Request Started");
    }

    /**
     * Attempts to retrieve the error state to use for this request.
     *
     * @return Error state.
     */
    String errorState() {
        return getOrDefault(KEY_ERROR_STATE, "Error");
    }

    /**
     * Attempts to retrieve the scope of this context. If this context is not set with a scope, this returns {@link Scope#ALL}.
     *
     * @return Scope.
     */
    Scope scope() {
        // An unset scope means ALL, so wrapped plain contexts are fully tracked once given a
        // tracker.
        return getOrDefault(KEY_SCOPE, Scope.ALL);
    }

    void useTracker(Tracker tracker) {
        setAttribute(KEY_TRACKER, tracker);
    }

    void withTracker(Consumer<Tracker> action) {
        // Without a tracker, which is the case for scope NONE or plain contexts, tracking actions
        // are skipped.
        Tracker tracker = get(KEY_TRACKER);
        if (tracker == null) {
            return;
        }

        action.accept(tracker);
    }

    public enum Scope {
        NONE,
        REQUEST,
        RESPONSE,
        ALL
    }

    /**
     * Returns a new builder for constructing an HTTP context.
     *
     * @return A new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static TrackableHttpContext none() {
        return builder().scope(Scope.NONE).build();
    }

    public static TrackableHttpContext create(HttpContext context) {
        return create(context, null);
    }

    /**
     * An existing TrackableHttpContext is returned as is, so its attributes and tracker are shared
     * rather than copied.
     */
    public static TrackableHttpContext create(HttpContext context, HttpRequest request) {
        return (context instanceof TrackableHttpContext) ? (TrackableHttpContext) context :
                new TrackableHttpContext(context, request);
    }

    /**
     * Builder used to create http context implementations.
     *
     */
    public static class Builder {
        private HttpContext parent;
        private String internalId;
        private String senderId;
        private String receiverId;
        private String documentTypeId;
        private String startState;
        private String errorState;
        private Scope scope;

        public Builder parent(HttpContext context) {
            this.parent = context;
            return this;
        }

        public Builder internalId(String internalId) {
            this.internalId = internalId;
            return this;
        }

        public Builder senderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder receiverId(String receiverId) {
            this.receiverId = receiverId;
            return this;
        }

        public Builder documentTypeId(String documentTypeId) {
            this.documentTypeId = documentTypeId;
            return this;
        }

        public Builder startState(String stateName) {
            this.startState = stateName;
            return this;
        }

        public Builder errorState(String stateName) {
            this.errorState = stateName;
            return this;
        }

        public Builder scope(Scope scope) {
            this.scope = scope;
            return this;
        }

        public TrackableHttpContext build() {
            // Fields left unset are passed as null, which falls back to the getter defaults.
            return new TrackableHttpContext(internalId, senderId, receiverId, documentTypeId,
                    startState, errorState, scope, parent);
        }
    }
}
