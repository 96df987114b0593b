/*
 * Immutable crop region given by its left and top offsets and a single side length, compared field
 * by field.
 */
package im.core.presentation;

public final class CropRect
{
    public final int left;

    public final int top;

    public final int side;

    public final boolean equals(Object obj)
    {
        if (this == obj) {
        } else if (!(obj instanceof CropRect)) {
            return false;
        } else {
            CropRect that = (CropRect) obj;
            if (this.left != that.left) {
                return false;
            } else if (this.top != that.top) {
                return false;
            } else if (this.side != that.side) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode()
    {
        // Hash folds left, top and side with 31 as the multiplier; left 1, top 2, side 3 give (1 ×
        // 31 + 2) × 31 + 3 = 1026, because Integer.hashCode returns the int itself.
        return Integer.hashCode(this.side)
                       + ((Integer.hashCode(this.top)
                           + (Integer.hashCode(this.left) * 31))
                          * 31);
    }

    public final String toString()
    {
        StringBuilder builder = new StringBuilder();
        return builder.append("CropRect(left=")
            .append(this.left)
            .append(", top=")
            .append(this.top)
            .append(", side=")
            .append(this.side)
            .append(")")
            .toString();
    }

    /**
     * Arguments are taken in the same left, top, side order as the fields and toString.
     */
    public CropRect(int left, int top, int side)
    {
        this.left = left;
        this.top = top;
        this.side = side;
    }
}
