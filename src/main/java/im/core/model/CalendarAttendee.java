/*
 * Immutable pair of a user id and an rsvp integer; two instances are equal only when both fields
 * match.
 */
package im.core.model;

public final class CalendarAttendee {
    public final int rsvp;
    public final long userId;

    public CalendarAttendee(long userId, int rsvp) {
        this.userId = userId;
        this.rsvp = rsvp;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CalendarAttendee)) {
            return false;
        }
        CalendarAttendee calendarAttendee = (CalendarAttendee) obj;
        if (this.userId != calendarAttendee.userId) {
            return false;
        }
        return this.rsvp == calendarAttendee.rsvp;
    }

    public final int hashCode() {
        // Agrees with equals by hashing both fields: userId 2 and rsvp 1 give 2 * 31 + 1 = 63.
        return Integer.hashCode(this.rsvp) + (Long.hashCode(this.userId) * 31);
    }

    public final String toString() {
        return "CalendarAttendee(userId=" + this.userId + ", rsvp=" + this.rsvp + ")";
    }
}
