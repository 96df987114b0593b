/*
 * Singleton target with no data; equals accepts any instance of this class, so a second instance
 * would still compare equal to INSTANCE.
 */
package im.app.ui.container;

/** The file helper as pick target. */
public final class PickTarget$FileHelper implements PickTarget {
    public static final PickTarget$FileHelper INSTANCE = new PickTarget$FileHelper();

    @Override
    public final String toString() {
        return "FileHelper";
    }

    @Override
    public final int hashCode() {
        // A fixed constant, so every instance hashes the same, as the class-only equals requires.
        return 2143655062;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            return other instanceof PickTarget$FileHelper;
        }
    }
}
