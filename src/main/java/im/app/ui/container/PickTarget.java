package im.app.ui.container;

/** Where a confirmed pick is delivered. */
public sealed interface PickTarget permits PickTarget.User, PickTarget.Conversation, PickTarget.FileHelper {
    /*
     * Value type for a user target whose equality and hash depend only on userId; it never equals a
     * Conversation with the same number, because equals checks the class first.
     */
    /** A user as pick target. */
    final class User implements PickTarget {
        public final long userId;

        public User(long userId) {
            this.userId = userId;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof User)) {
                return false;
            }
            User user = (User) other;
            return userId == user.userId;
        }

        @Override
        public final int hashCode() {
            // A userId of 5 hashes to 5, while an id above 2^32 mixes its high half into the result.
            return Long.hashCode(userId);
        }

        @Override
        public final String toString() {
            StringBuilder builder = new StringBuilder("User(userId=");
            return builder.append(userId).append(")").toString();
        }
    }

    /*
     * Value type for a conversation target: equality and hashing depend only on cid, so two instances
     * with the same cid are interchangeable as map or set keys.
     */
    /** A conversation as pick target. */
    final class Conversation implements PickTarget {
        public final long cid;

        public Conversation(long cid) {
            this.cid = cid;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Conversation)) {
                return false;
            }
            Conversation conversation = (Conversation) other;
            return cid == conversation.cid;
        }

        @Override
        public final int hashCode() {
            // For cid 42, Long.hashCode folds the high and low 32 bits together and gives 42, which
            // matches every equal instance.
            return Long.hashCode(cid);
        }

        @Override
        public final String toString() {
            StringBuilder builder = new StringBuilder("Conversation(cid=");
            return builder.append(cid).append(")").toString();
        }
    }

    /*
     * Singleton target with no data; equals accepts any instance of this class, so a second instance
     * would still compare equal to INSTANCE.
     */
    /** The file helper as pick target. */
    final class FileHelper implements PickTarget {
        public static final FileHelper INSTANCE = new FileHelper();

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
                return other instanceof FileHelper;
            }
        }
    }
}
