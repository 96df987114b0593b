/*
 * Value type for an account identity: equals compares uid, srv and name, and hashCode folds those
 * same fields with multiplier 31, so equal identities always hash equally.
 */
package im.core.sync.migrate

class MigrateIdentity(val uid: Long, val srv: String, val name: String) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is MigrateIdentity) return false
    return uid == other.uid && srv == other.srv && name == other.name
  }

  // The platform is always "android" and takes part in the hash.
  override fun hashCode(): Int {
    var h = uid.hashCode()
    h = h * 31 + srv.hashCode()
    h = h * 31 + name.hashCode()
    return h * 31 + "android".hashCode()
  }

  override fun toString(): String = "MigrateIdentity(uid=$uid, srv=$srv, name=$name, platform=android)"
}
