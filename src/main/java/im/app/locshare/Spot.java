/*
 * An immutable latitude, longitude and heading triple with value equality.
 */
package im.app.locshare;

public final class Spot {
    public final double heading;
    public final double latitude;
    public final double longitude;

    public Spot(double latitude, double longitude, double heading) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.heading = heading;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Spot)) {
            return false;
        }
        Spot spot = (Spot) other;
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, which keeps equals
        // consistent with Double.hashCode.
        return Double.compare(this.latitude, spot.latitude) == 0 && Double.compare(this.longitude, spot.longitude) == 0 && Double.compare(this.heading, spot.heading) == 0;
    }

    public final String toString() {
        return "Spot(latitude=" + this.latitude + ", longitude=" + this.longitude + ", heading=" + this.heading + ")";
    }

    public final int hashCode() {
        // Latitude's hash times 31 plus the longitude's, times 31, then heading's hash is added,
        // so equal Spots give equal hashes.
        return Double.hashCode(this.heading) + (Double.hashCode(this.longitude) + Double.hashCode(this.latitude) * 31) * 31;
    }
}
