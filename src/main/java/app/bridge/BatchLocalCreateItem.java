/*
 * Immutable description of one file to be created at a path from a local source file, with the
 * size and SHA-256 string it is expected to have. Two items are equal only when all four fields
 * match, and the hash combines them in declaration order with the usual multiply-by-31 scheme.
 */
package app.bridge;

import java.util.Objects;
import java.io.File;

public final class BatchLocalCreateItem {
        public final java.lang.String path;
        public final File source;
        public final long expectedSize;
        public final java.lang.String expectedSha256;

        public BatchLocalCreateItem(java.lang.String path, File source, long expectedSize, java.lang.String expectedSha256) {
            this.path = path;
            this.source = source;
            this.expectedSize = expectedSize;
            this.expectedSha256 = expectedSha256;
        }

        @Override
        public final java.lang.String toString() {
            return "BatchLocalCreateItem(path=" + this.path + ", source=" + this.source + ", expectedSize=" + this.expectedSize + ", expectedSha256=" + this.expectedSha256 + ")";
        }

        @Override
        public final int hashCode() {
            // Folds path, source, size and digest left to right: each step multiplies the running
            // value by 31 and then adds the next field's hash, and int overflow simply wraps.
            return (((((this.path.hashCode() * 31) + this.source.hashCode()) * 31) + java.lang.Long.hashCode(this.expectedSize)) * 31) + this.expectedSha256.hashCode();
        }

        @Override
        public final boolean equals(java.lang.Object that) {
            if (this == that) {
                return true;
            }
            if (!(that instanceof BatchLocalCreateItem)) {
                return false;
            }
            BatchLocalCreateItem other = (BatchLocalCreateItem) that;
            return Objects.equals(this.path, other.path) && Objects.equals(this.source, other.source) && this.expectedSize == other.expectedSize && Objects.equals(this.expectedSha256, other.expectedSha256);
        }
    }
