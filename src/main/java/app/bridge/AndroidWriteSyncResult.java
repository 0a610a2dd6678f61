/*
 * Immutable pair of a mode string and a sync-outcome string, compared by value: equals matches
 * both fields, and hashCode folds them as the mode hash times 31 plus the outcome hash.
 */
package app.bridge;

import java.util.Objects;

public final class AndroidWriteSyncResult {
    public final java.lang.String mode;
    public final java.lang.String syncOutcome;

    public AndroidWriteSyncResult(java.lang.String mode, java.lang.String syncOutcome) {
        this.mode = mode;
        this.syncOutcome = syncOutcome;
    }

    @Override
    public final boolean equals(java.lang.Object that) {
        if (this == that) {
            return true;
        }
        if (!(that instanceof AndroidWriteSyncResult)) {
            return false;
        }
        AndroidWriteSyncResult other = (AndroidWriteSyncResult) that;
        return Objects.equals(this.mode, other.mode) && Objects.equals(this.syncOutcome, other.syncOutcome);
    }

    @Override
    public final int hashCode() {
        // Example: if mode hashes to 1 and syncOutcome to 2, the result is 1*31+2 = 33.
        return (this.mode.hashCode() * 31) + this.syncOutcome.hashCode();
    }

    @Override
    public final java.lang.String toString() {
        return "AndroidWriteSyncResult(mode=" + this.mode + ", syncOutcome=" + this.syncOutcome + ")";
    }
}
