/*
 * Immutable expectation for one path: the size and SHA-256 string a file there should have, with
 * no local file attached. Equality and hashing use all three fields.
 */
package app.bridge;

import java.util.Objects;

public final class BatchVerifyItem {
        public final java.lang.String path;
        public final long expectedSize;
        public final java.lang.String expectedSha256;

        public BatchVerifyItem(java.lang.String path, long expectedSize, java.lang.String expectedSha256) {
            this.path = path;
            this.expectedSize = expectedSize;
            this.expectedSha256 = expectedSha256;
        }

        @Override
        public final java.lang.String toString() {
            return "BatchVerifyItem(path=" + this.path + ", expectedSize=" + this.expectedSize + ", expectedSha256=" + this.expectedSha256 + ")";
        }

        @Override
        public final int hashCode() {
            // With path hash p, size hash s and digest hash d, the result is (p*31+s)*31+d, which
            // wraps on int overflow.
            return (((this.path.hashCode() * 31) + java.lang.Long.hashCode(this.expectedSize)) * 31) + this.expectedSha256.hashCode();
        }

        @Override
        public final boolean equals(java.lang.Object that) {
            if (this == that) {
                return true;
            }
            if (!(that instanceof BatchVerifyItem)) {
                return false;
            }
            BatchVerifyItem other = (BatchVerifyItem) that;
            // Sizes are compared as primitives and strings through Objects.equals, so two null
            // paths or two null digests count as equal.
            return Objects.equals(this.path, other.path) && this.expectedSize == other.expectedSize && Objects.equals(this.expectedSha256, other.expectedSha256);
        }
    }
