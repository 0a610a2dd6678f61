/*
 * Immutable verdict on whether an external USB storage location is accepted. It carries a failure
 * reason, the provider authority, tree document and volume identifiers, and an optional
 * storage-volume UUID, description and removable flag. Every reference field may be null, and
 * equals and hashCode both allow for that. The five-argument constructor builds a rejection, while
 * the eight-argument one sets every field directly.
 */
package app.bridge;

import java.util.Objects;

public final class ExternalUsbEligibility {
    public final boolean accepted;
    public final java.lang.String failureReason;
    public final java.lang.String providerAuthority;
    public final java.lang.String treeDocumentId;
    public final java.lang.String treeVolumeId;
    public final java.lang.String storageVolumeUuid;
    public final java.lang.String storageVolumeDescription;
    public final java.lang.Boolean storageVolumeRemovable;

    // Bits 0x8 and 0x10 of defaultsMask replace treeDocumentId and treeVolumeId with null.
    public ExternalUsbEligibility(java.lang.String failureReason, java.lang.String providerAuthority, java.lang.String treeDocumentId, java.lang.String treeVolumeId, int defaultsMask) {
        // Always produces a rejected result (accepted false) with all three storage-volume fields
        // null. Example: defaultsMask 0x18 nulls both tree identifiers, 0x8 nulls only
        // treeDocumentId, and 0 keeps both as given; other bits have no effect.
        this(false, failureReason, providerAuthority, (defaultsMask & 8) != 0 ? null : treeDocumentId, (defaultsMask & 0x10) != 0 ? null : treeVolumeId, null, null, null);
    }

    /**
     * Sets each field as given, with no checks; the removable flag is a boxed Boolean, so it can
     * be left null.
     */
    public ExternalUsbEligibility(boolean accepted, java.lang.String failureReason, java.lang.String providerAuthority, java.lang.String treeDocumentId, java.lang.String treeVolumeId, java.lang.String storageVolumeUuid, java.lang.String storageVolumeDescription, java.lang.Boolean storageVolumeRemovable) {
        this.accepted = accepted;
        this.failureReason = failureReason;
        this.providerAuthority = providerAuthority;
        this.treeDocumentId = treeDocumentId;
        this.treeVolumeId = treeVolumeId;
        this.storageVolumeUuid = storageVolumeUuid;
        this.storageVolumeDescription = storageVolumeDescription;
        this.storageVolumeRemovable = storageVolumeRemovable;
    }

    @Override
    public final boolean equals(java.lang.Object that) {
        if (this == that) {
            return true;
        }
        if (!(that instanceof ExternalUsbEligibility)) {
            return false;
        }
        ExternalUsbEligibility other = (ExternalUsbEligibility) that;
        // The primitive accepted flag is compared first, then each reference field with
        // Objects.equals, where two nulls count as equal.
        return this.accepted == other.accepted && Objects.equals(this.failureReason, other.failureReason) && Objects.equals(this.providerAuthority, other.providerAuthority) && Objects.equals(this.treeDocumentId, other.treeDocumentId) && Objects.equals(this.treeVolumeId, other.treeVolumeId) && Objects.equals(this.storageVolumeUuid, other.storageVolumeUuid) && Objects.equals(this.storageVolumeDescription, other.storageVolumeDescription) && Objects.equals(this.storageVolumeRemovable, other.storageVolumeRemovable);
    }

    @Override
    public final int hashCode() {
        // Starts from the Boolean hash of accepted (1231 for true, 1237 for false) times 31. Each
        // later step adds one field's hash, using 0 for null, and multiplies by 31 again; the last
        // field is only added.
        int result = java.lang.Boolean.hashCode(this.accepted) * 31;
        result = (result + (this.failureReason == null ? 0 : this.failureReason.hashCode())) * 31;
        result = (result + (this.providerAuthority == null ? 0 : this.providerAuthority.hashCode())) * 31;
        result = (result + (this.treeDocumentId == null ? 0 : this.treeDocumentId.hashCode())) * 31;
        result = (result + (this.treeVolumeId == null ? 0 : this.treeVolumeId.hashCode())) * 31;
        result = (result + (this.storageVolumeUuid == null ? 0 : this.storageVolumeUuid.hashCode())) * 31;
        result = (result + (this.storageVolumeDescription == null ? 0 : this.storageVolumeDescription.hashCode())) * 31;
        return result + (this.storageVolumeRemovable == null ? 0 : this.storageVolumeRemovable.hashCode());
    }

    @Override
    public final java.lang.String toString() {
        return "ExternalUsbEligibility(accepted=" + this.accepted + ", failureReason=" + this.failureReason + ", providerAuthority=" + this.providerAuthority
                + ", treeDocumentId=" + this.treeDocumentId + ", treeVolumeId=" + this.treeVolumeId + ", storageVolumeUuid=" + this.storageVolumeUuid
                + ", storageVolumeDescription=" + this.storageVolumeDescription + ", storageVolumeRemovable=" + this.storageVolumeRemovable + ")";
    }
}
