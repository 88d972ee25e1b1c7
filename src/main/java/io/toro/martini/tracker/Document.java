/*
 * Holds the record of one tracked message as immutable values copied from a mutable, fluent
 * Builder. Building copies the builder's current field values, so later setter calls on the same
 * builder do not change documents already built. No field is checked: any field never set is null,
 * or 0 for timestamp. Type wraps only a name and does not override equals, so two Types with the
 * same name are equal only if they are the same instance.
 */
package io.toro.martini.tracker;

/**
 * A tracked document: who sent it to whom, of which type and when.
 *
 */
public final class Document {
    private final String internalId;
    private final String externalId;
    private final String senderId;
    private final String receiverId;
    private final String username;
    private final Type type;
    private final long timestamp;

    /**
     * Private, so Builder.build is the only way to get a Document.
     */
    private Document(Builder builder) {
        this.internalId = builder.internalId;
        this.externalId = builder.externalId;
        this.senderId = builder.senderId;
        this.receiverId = builder.receiverId;
        this.username = builder.username;
        this.type = builder.type;
        this.timestamp = builder.timestamp;
    }

    /**
     * Each call returns a new, empty builder, so builders are never shared between callers.
     */
    public static Builder builder() {
        return new Builder();
    }

    public String internalId() {
        return internalId;
    }

    public String externalId() {
        return externalId;
    }

    public String senderId() {
        return senderId;
    }

    public String receiverId() {
        return receiverId;
    }

    public String username() {
        return username;
    }

    public Type type() {
        return type;
    }

    public long timestamp() {
        return timestamp;
    }

    /**
     * A document type, known by its name.
     *
     */
    public static final class Type {
        private final String name;

        /**
         * The constructor is public, so a repository can make Types directly, as the example's
         * repository does for every name.
         */
        public Type(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }
    }

    /**
     * Builder used to create documents.
     *
     */
    public static final class Builder {
        /**
         * These start as null and 0 and stay so unless their setters are called.
         */
        private String internalId;
        private String externalId;
        private String senderId;
        private String receiverId;
        private String username;
        private Type type;
        private long timestamp;

        /**
         * Each setter returns this so calls can be chained, and a repeated call overwrites the
         * earlier value.
         */
        public Builder internalId(String internalId) {
            this.internalId = internalId;
            return this;
        }

        public Builder externalId(String externalId) {
            this.externalId = externalId;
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

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Can be called more than once, and each call returns a separate Document holding the
         * values set so far.
         */
        public Document build() {
            return new Document(this);
        }
    }
}
