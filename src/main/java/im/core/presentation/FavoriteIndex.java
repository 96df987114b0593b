/*
 * Immutable bundle of a Favorite with its FavoriteKind, a hasLink flag and a list of words,
 * compared and hashed over all four.
 */
package im.core.presentation;

import im.core.model.Favorite;

import java.util.ArrayList;

/**
 * A favorite with its kind, whether it has a link, and its search words.
 */
public final class FavoriteIndex
{
    public final Favorite f;

    public final FavoriteKind kind;

    public final boolean hasLink;

    /**
     * The constructor keeps the caller's list itself, so later changes to that list also change
     * this index's equals and hashCode results.
     */
    public final ArrayList words;

    public final boolean equals(Object obj)
    {
        if (this == obj) {
        } else if (!(obj instanceof FavoriteIndex)) {
            return false;
        } else {
            FavoriteIndex that = (FavoriteIndex) obj;
            // f and words are dereferenced for equality, and kind for hashing, so all three must
            // be non-null.
            if (!this.f.equals(that.f)) {
                return false;
            } else if (this.kind != that.kind) {
                return false;
            } else if (this.hasLink != that.hasLink) {
                return false;
            } else if (!this.words.equals(that.words)) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // Hash nests as ((f × 31 + kind) × 31 + hasLink) × 31 + words; enum hashes are identity
        // based, so the value differs between runs and is unfit to store.
        return this.words.hashCode()
               + (Boolean.hashCode(this.hasLink)
                  + ((this.kind.hashCode()
                      + (this.f.hashCode() * 31))
                     * 31))
                     * 31;
    }

    public final String toString() {
        return "FavoriteIndex(f=" + this.f
               + ", kind=" + this.kind
               + ", hasLink=" + this.hasLink
               + ", words=" + this.words + ")";
    }

    public FavoriteIndex(
        Favorite f, FavoriteKind kind, boolean hasLink, ArrayList words)
    {
        this.f = f;
        this.kind = kind;
        this.hasLink = hasLink;
        this.words = words;
    }
}
