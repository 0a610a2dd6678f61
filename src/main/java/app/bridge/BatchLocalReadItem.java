/*
 * Immutable description of one file to be read from a path into a local target file. It carries
 * the expected size and SHA-256 string, and a flag saying whether an existing target may be
 * replaced. Equality compares all five fields.
 */
package app.bridge;

import java.util.Objects;
import hash.HashCombiner;
import java.io.File;

public final class BatchLocalReadItem {
        public final java.lang.String path;
        public final File target;
        public final long expectedSize;
        public final java.lang.String expectedSha256;
        public final boolean overwrite;

        public BatchLocalReadItem(java.lang.String path, File target, long expectedSize, java.lang.String expectedSha256, boolean overwrite) {
            this.path = path;
            this.target = target;
            this.expectedSize = expectedSize;
            this.expectedSha256 = expectedSha256;
            this.overwrite = overwrite;
        }

        @Override
        public final java.lang.String toString() {
            return "BatchLocalReadItem(path=" + this.path + ", target=" + this.target + ", expectedSize=" + this.expectedSize + ", expectedSha256=" + this.expectedSha256 + ", overwrite=" + this.overwrite + ")";
        }

        @Override
        public final int hashCode() {
            // Path, target and size are folded with the multiply-by-31 scheme. That running value
            // goes to HashCombiner.combine with the digest string and 31, and the Boolean hash of
            // overwrite (1231 for true, 1237 for false) is added to what it returns.
            return HashCombiner.combine((((((this.path.hashCode() * 31) + this.target.hashCode()) * 31) + java.lang.Long.hashCode(this.expectedSize)) * 31), this.expectedSha256, 31) + java.lang.Boolean.hashCode(this.overwrite);
        }

        @Override
        public final boolean equals(java.lang.Object that) {
            if (this == that) {
                return true;
            }
            if (!(that instanceof BatchLocalReadItem)) {
                return false;
            }
            BatchLocalReadItem other = (BatchLocalReadItem) that;
            return Objects.equals(this.path, other.path) && Objects.equals(this.target, other.target) && this.expectedSize == other.expectedSize && Objects.equals(this.expectedSha256, other.expectedSha256) && this.overwrite == other.overwrite;
        }
    }
