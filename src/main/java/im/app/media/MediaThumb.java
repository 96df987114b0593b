/*
 * An immutable id, orientation and video flag triple with value equality.
 */
package im.app.media;


public final class MediaThumb {
    public final long id;
    public final int orientation;
    public final boolean video;

    public MediaThumb(long id, int orientation, boolean video) {
        this.id = id;
        this.orientation = orientation;
        this.video = video;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MediaThumb)) {
            return false;
        }
        MediaThumb mediaThumb = (MediaThumb) other;
        // All three fields must match, so two thumbs with the same id but a different orientation
        // are unequal.
        return this.id == mediaThumb.id && this.orientation == mediaThumb.orientation && this.video == mediaThumb.video;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("MediaThumb(id=");
        sb.append(this.id);
        sb.append(", orientation=");
        sb.append(this.orientation);
        sb.append(", video=");
        sb.append(this.video);
        sb.append(")");
        return sb.toString();
    }

    public final int hashCode() {
        // The id hash times 31 plus the orientation, times 31, plus the video flag's hash, so equal
        // thumbs hash alike.
        return Boolean.hashCode(this.video) + (Long.hashCode(this.id) * 31 + this.orientation) * 31;
    }
}
