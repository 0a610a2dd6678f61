/*
 * Checked exception that carries a code and a required, non-null message.
 */
package app.bridge;

import java.util.Objects;

public final class SyncException extends java.lang.Exception {
        public final java.lang.String code;
        public final java.lang.String message;

        public SyncException(java.lang.String code, java.lang.String message) {
            super(message);
            // The check runs after the superclass constructor, so a null message throws
            // NullPointerException naming message.
            Objects.requireNonNull(message, "message");
            this.code = code;
            this.message = message;
        }

        @Override
        public final java.lang.String getMessage() {
            return this.message;
        }
    }
