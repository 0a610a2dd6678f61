/*
 * Immutable size and SHA-256 string of a file, compared by value on both fields.
 */
package app.bridge;

import java.util.Objects;

public final class FileDigest {
    public final long size;
    public final java.lang.String sha256;

    /**
     * Takes the digest before the size, unlike the field order; a null sha256 throws
     * NullPointerException with the message sha256 before any field is set.
     */
    public FileDigest(java.lang.String sha256, long size) {
        Objects.requireNonNull(sha256, "sha256");
        this.size = size;
        this.sha256 = sha256;
    }

    @Override
    public final boolean equals(java.lang.Object that) {
        if (this == that) {
            return true;
        }
        if (!(that instanceof FileDigest)) {
            return false;
        }
        FileDigest other = (FileDigest) that;
        return this.size == other.size && Objects.equals(this.sha256, other.sha256);
    }

    @Override
    public final int hashCode() {
        return (java.lang.Long.hashCode(this.size) * 31) + this.sha256.hashCode();
    }

    @Override
    public final java.lang.String toString() {
        return "FileDigest(size=" + this.size + ", sha256=" + this.sha256 + ")";
    }
}
