/*
 * Immutable pair of a message text and an openWithOther flag, compared by both fields.
 */
package im.core.presentation;

public final class ConvertError
{
    public final String text;

    public final boolean openWithOther;

    public final boolean equals(Object obj)
    {
        if (this == obj) {
        } else if (!(obj instanceof ConvertError)) {
            return false;
        } else {
            ConvertError that = (ConvertError) obj;
            // text is dereferenced here and in hashCode, so it must not be null.
            if (!this.text.equals(that.text)) {
                return false;
            } else if (this.openWithOther != that.openWithOther) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode()
    {
        // Hash is 31 times the text hash plus 1231 or 1237 for the flag, the standard
        // Boolean.hashCode values for true and false.
        return Boolean.hashCode(this.openWithOther)
                       + (this.text.hashCode() * 31);
    }

    public final String toString()
    {
        return "ConvertError(text=" + this.text
               + ", openWithOther=" + this.openWithOther + ")";
    }

    public ConvertError(String text, boolean openWithOther)
    {
        this.text = text;
        this.openWithOther = openWithOther;
    }
}
