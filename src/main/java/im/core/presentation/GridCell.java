/*
 * Immutable placement of one image: its index plus float x, y and size, all of which take part in
 * equality and hashing.
 */
package im.core.presentation;

/**
 * One cell laid out: which image, where, how big.
 */
public final class GridCell
{
    public final int index;

    public final float x;

    public final float y;

    public final float size;

    public final boolean equals(Object obj)
    {
        if (this == obj) {
        } else if (!(obj instanceof GridCell)) {
            return false;
        } else {
            GridCell that = (GridCell) obj;
            if (this.index != that.index) {
                return false;
            } else if (Float.compare(this.x, that.x) != 0) {
                return false;
            } else if (Float.compare(this.y, that.y) != 0) {
                return false;
            } else if (Float.compare(this.size, that.size) != 0) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode()
    {
        // Hash nests as ((index × 31 + x) × 31 + y) × 31 + size, using each float's bit-pattern
        // hash.
        return Float.hashCode(this.size)
                       + ((Float.hashCode(this.y)
                           + ((Float.hashCode(this.x)
                               + (Integer.hashCode(this.index) * 31))
                              * 31))
                          * 31);
    }

    public final String toString()
    {
        return "GridCell(index="
               + this.index
               + ", x="
               + this.x
               + ", y="
               + this.y
               + ", size="
               + this.size
               + ")";
    }

    /**
     * Arguments arrive as x, y, size, index, which differs from the order of the fields and
     * toString, so index comes last when constructing.
     */
    public GridCell(float x, float y, float size, int index)
    {
        this.index = index;
        this.x = x;
        this.y = y;
        this.size = size;
    }
}
