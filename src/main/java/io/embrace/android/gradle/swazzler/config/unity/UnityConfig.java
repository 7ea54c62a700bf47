/*
 * Serializable holder for a Unity symbols archive name, built through a Builder whose setter
 * returns the builder for chaining; build copies the current name, and a name never set stays
 * null.
 */
package io.embrace.android.gradle.swazzler.config.unity;

import java.io.Serializable;

public class UnityConfig implements Serializable {

    private final String symbolsArchiveName;

    private UnityConfig(Builder builder) {
        this.symbolsArchiveName = builder.symbolsArchiveName;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSymbolsArchiveName() {
        return symbolsArchiveName;
    }

    public static final class Builder {

        private String symbolsArchiveName;

        private Builder() {
        }

        public Builder withSymbolsArchiveName(String symbolsArchiveName) {
            this.symbolsArchiveName = symbolsArchiveName;
            return this;
        }

        /**
         * Each call makes a new config, so later builder changes do not alter configs already
         * built.
         */
        public UnityConfig build() {
            return new UnityConfig(this);
        }

    }

}
