/*
 * Stateless singleton key variant: any two Plain instances are equal, hashCode is a fixed constant
 * and toString returns Plain.
 */
package im.data.room;

public final class LocalDbKey$Plain implements LocalDbKey {
    public static final LocalDbKey$Plain INSTANCE = new LocalDbKey$Plain();

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LocalDbKey$Plain)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return 777236139;
    }

    public final String toString() {
        return "Plain";
    }
}
