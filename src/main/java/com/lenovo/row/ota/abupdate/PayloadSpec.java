/*
 * Describes where an update payload lives: a URL, a byte offset and size within it, and a list of
 * property strings. Callers get a Builder from newBuilder(), set fields through its chained
 * setters, and call build(). build() copies the builder's fields into a new Serializable instance,
 * which exposes them through getters.
 */
package com.lenovo.row.ota.abupdate;

import java.io.Serializable;
import java.util.List;

public class PayloadSpec implements Serializable {
    private static final long serialVersionUID = 41043L;
    private String mUrl;
    private long mOffset;
    private long mSize;
    private List<String> mProperties;

    public static class Builder {
        private String mUrl;
        private long mOffset;
        private long mSize;
        private List<String> mProperties;

        public Builder url(String url) {
            this.mUrl = url;
            return this;
        }

        public Builder offset(long offset) {
            this.mOffset = offset;
            return this;
        }

        public Builder size(long size) {
            this.mSize = size;
            return this;
        }

        public Builder properties(List<String> properties) {
            this.mProperties = properties;
            return this;
        }

        /**
         * Fields never set keep Java defaults: null for url and properties, 0 for offset and size.
         * No value is checked.
         */
        public PayloadSpec build() {
            return new PayloadSpec(this);
        }
    }

    /**
     * The properties list is stored as the same reference the builder held, not a copy.
     */
    public PayloadSpec(Builder builder) {
        this.mUrl = builder.mUrl;
        this.mOffset = builder.mOffset;
        this.mSize = builder.mSize;
        this.mProperties = builder.mProperties;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public long getOffset() {
        return this.mOffset;
    }

    public long getSize() {
        return this.mSize;
    }

    public List<String> getProperties() {
        return this.mProperties;
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
