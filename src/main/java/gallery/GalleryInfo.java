/*
 * Holds a gallery's path, id and name as final fields, and bases equality, hashing and the text
 * form on those three values.
 */
package gallery;

import hash.HashCombiner;
import java.util.Objects;
import strings.ToStringHelper;

public final class GalleryInfo {

    public final String path;

    public final String galleryId;

    public final String galleryName;

    public GalleryInfo(String path, String galleryId, String galleryName) {
        this.path = path;
        this.galleryId = galleryId;
        this.galleryName = galleryName;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // A null argument fails this instanceof test, so equals(null) returns false without a
        // separate check.
        if (!(other instanceof GalleryInfo)) {
            return false;
        }
        GalleryInfo obj2 = (GalleryInfo) other;
        // Objects.equals makes two null fields count as equal, and the fields are compared in the
        // same order they are declared.
        return Objects.equals(this.path, obj2.path) && Objects.equals(this.galleryId, obj2.galleryId) && Objects.equals(this.galleryName, obj2.galleryName);
    }

    @Override
    public final int hashCode() {
        // The hash uses the same three fields as equals, so equal instances produce equal hash
        // codes.
        int combined = HashCombiner.combine(this.path.hashCode() * 31, this.galleryId, 31);
        return this.galleryName.hashCode() + combined;
    }

    @Override
    public final String toString() {
        return ToStringHelper.appendAndToString(new StringBuilder("GalleryInfo(path=").append(this.path).append(", galleryId=").append(this.galleryId)
                .append(", galleryName="), this.galleryName, ")");
    }
}
